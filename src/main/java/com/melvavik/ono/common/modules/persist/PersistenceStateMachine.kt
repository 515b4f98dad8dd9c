/*
 * Reducer for the persistence part of the store: consumeAction matches each action and returns a
 * new PersistenceData together with a list of effects for other parts to act on. On the initial
 * state it asks core for its service status and sets resolvePersistedTransactions, so the first
 * ServiceReady afterwards triggers one check of unresolved transactions. Once a transaction is
 * posted to core it requests the stored record, then uses that record's final screen and state to
 * decide whether debug data alone is removed or a void-needed event is also recorded.
 */
package com.melvavik.ono.common.modules.persist

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.core.CoreActions
import com.melvavik.ono.common.modules.core.CoreCommands
import com.melvavik.ono.common.modules.persist.enums.ShownFinalScreen
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreActions
import com.melvavik.ono.common.store.StoreData

object PersistenceStateMachine : StateMachine<PersistenceData> {

    override val initialState: PersistenceData = PersistenceData()

    override val name = "Persistence"

    override fun consumeAction(
        storeData: StoreData,
        action: Action
    ): StateMachineResult<PersistenceData> {
        val data = castStoreData(storeData)

        return when (action) {

            is StoreActions.InitialState -> initialState(data)

            is CoreCommands.ServiceReady -> coreIsReady(data)
            is CoreCommands.ServiceNotReady -> coreIsNotReady(data)

            is TransactionCommands.TransactionCompletedScreenShown ->  transactionCompletedScreenShown(data, action)

            is PersistenceActions.PostedToCoreSuccessfully ->
                postedToCoreSuccessfully(data, action)

            is PersistenceActions.StoredTransactionResult ->
                analyzeStoredTransaction(data, action)

            else -> unhandledOrIgnored(data, action, PersistenceActions::class)
        }
    }

    private fun transactionCompletedScreenShown(
        state: PersistenceData,
        action: TransactionCommands.TransactionCompletedScreenShown
    ): StateMachineResult<PersistenceData> {
        // The shown approved screen becomes wasSuccess on the command.
        val effect = listOf(PersistenceCommands.UserSawCompletedScreen(action.clientTransactionId, action.wasApprovedScreenShown))
        return StateMachineResult(state, effect)
    }

    private fun coreIsNotReady(state: PersistenceData): StateMachineResult<PersistenceData> {
        // The state is left unchanged, so the flag stays true and the check still runs on the next
        // ServiceReady.
        if (state.resolvePersistedTransactions) {
            Logger.d(tag(), "CORE service is not ready, the resolution for persisted transactions will resume when core is ready")
        }
        return StateMachineResult(state)
    }

    private fun initialState(state: PersistenceData): StateMachineResult<PersistenceData> {
        val effects = listOf(
            CoreActions.GetServiceStatus()
        )
        // Setting the flag here arms the one-time unresolved-transaction check for whichever
        // ServiceReady comes first.
        return StateMachineResult(
            state.copy(resolvePersistedTransactions = true),
            effects
        )
    }


    private fun coreIsReady(state: PersistenceData): StateMachineResult<PersistenceData> {
        // The flag is cleared in the same result that emits the check, so a sequence ServiceReady,
        // ServiceNotReady, ServiceReady emits CheckUnresolvedTransactions only once.
        return if (state.resolvePersistedTransactions) {
            val effects = listOf(
                PersistenceCommands.CheckUnresolvedTransactions("coreIsReady")
            )
            StateMachineResult(
                state.copy(resolvePersistedTransactions = false),
                effects
            )
        } else {
            StateMachineResult(state)
        }
    }

    private fun postedToCoreSuccessfully(
        state: PersistenceData,
        action: PersistenceActions.PostedToCoreSuccessfully
    ): StateMachineResult<PersistenceData> {

        // State is unchanged; the stored record comes back as StoredTransactionResult, handled by
        // analyzeStoredTransaction.
        val effects = listOf(
            PersistenceCommands.GetStoredTransaction(action.clientTransactionId)
        )

        return StateMachineResult(state, effects)
    }

    private fun analyzeStoredTransaction(
        state: PersistenceData,
        action: PersistenceActions.StoredTransactionResult
    ): StateMachineResult<PersistenceData> {

        // An unrecognised state string gives null, which is not DECLINED and so reaches the last
        // branch unless preAuthorizationSteps matches it.
        val transactionState = TransactionState.fromStringOrNull(action.storedTransaction.state)
        // The success screen is checked first, so a record shown as TX_SUCCESS is cleaned up this
        // way whatever its state is, and only this branch clears all activity timing.
        val effects = if (action.storedTransaction.completedScreen == ShownFinalScreen.TX_SUCCESS) {
                // The transaction was shown on the success screen and has reached core, so the stored data
                // is no longer relevant and can be cleared
                listOf(
                    ActivityTimelineActions.ClearAllActivityTiming("All data successfully was sent to core"),
                    PersistenceCommands.RemoveDebugData(action.storedTransaction.clientTransactionId)
                )
            } else if (transactionState == TransactionState.DECLINED) {
                listOf(
                    // The transaction is completed but not successful, no need to keep any debugging information
                    PersistenceCommands.RemoveDebugData(action.storedTransaction.clientTransactionId)
                )
            } else if (TransactionState.preAuthorizationSteps.contains(transactionState)) {
                listOf(
                    // The transaction did not get past the pre-authorization steps, no need to keep any debugging information
                    PersistenceCommands.RemoveDebugData(action.storedTransaction.clientTransactionId)
                )
            } else {
                // Every branch removes the debug data; this one also logs the record summary in a
                // SHOULD_BE_VOIDING_RECOVERED_TRANSACTION event, for example when the state is
                // past the pre-authorization steps, is not DECLINED and the success screen was not
                // shown.
                listOf(
                    // The transaction may have been authorized but was not completed, so a void should be executed
                    PersistenceCommands.RemoveDebugData(action.storedTransaction.clientTransactionId),
                    ActivityTimelineActions.EventOccurred(
                        ActivityEvent(
                            ActivityEventName.SHOULD_BE_VOIDING_RECOVERED_TRANSACTION,
                            action.storedTransaction.shortToString(),
                            "yellow"
                        )
                    )
                )
            }

        return StateMachineResult(state, effects)
    }


}
