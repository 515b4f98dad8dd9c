/*
 * Adapts the persistence protocol onto a PersistenceDriver built from the given storage and the
 * same dispatch function. Most methods forward straight to the driver. getStoredTransaction
 * reports its result through a dispatched action instead of a return value. onoLookupTransaction
 * reports its result through the caller's onComplete and onError callbacks.
 */
package com.melvavik.ono.common.persist

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.persist.PersistenceActions
import com.melvavik.ono.common.modules.persist.PersistenceServiceProtocol
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.timing.ActivityTimeline
import com.melvavik.ono.common.modules.transaction.models.ATransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.store.Action

class PersistenceService(persist: IPersistentStorage, dispatch: (Action) -> Unit) : PersistenceServiceProtocol(dispatch) {

    private val tag = "OnoSDK> PersistenceService>"
    /**
     * The driver gets the same dispatch function as this service, so actions from both go to one
     * receiver.
     */
    private val persistenceDriver = PersistenceDriver(persist, dispatch)

    override fun saveDebugData(
        clientTransactionId: String?,
        transaction: ATransaction?,
        terminal: Terminal?,
        activityTimeline: ActivityTimeline,
        summarizedTiming: Map<String, Double>,
        currentOnoSdkInstanceID: String
    ) {
        persistenceDriver.saveDebugData(transaction, terminal, activityTimeline, summarizedTiming, currentOnoSdkInstanceID)
    }

    override fun removeDebugData(clientTransactionId: String) {
        persistenceDriver.removeDebugData(clientTransactionId)
    }

    override fun checkUnresolvedTransactions(message: String) {
        persistenceDriver.checkUnresolvedTransactions(message)
    }

    override fun removeFromUnresolvedList(clientTransactionId: String) {
        persistenceDriver.removeFromUnresolvedList(clientTransactionId)
    }

    override fun userSawCompletedScreen(clientTransactionId: String, wasSuccess: Boolean) {
        persistenceDriver.userSawCompletedScreen(clientTransactionId, wasSuccess)
    }

    /**
     * The result is dispatched as StoredTransactionResult rather than returned. An unknown id only
     * logs a warning and dispatches nothing, so listeners hear nothing in that case.
     */
    override fun getStoredTransaction(clientTransactionId: String) {
        val storedTransaction: StoredTransaction? =
            persistenceDriver.getStoredTransaction(clientTransactionId)
        if (storedTransaction == null) {
            Logger.w(tag, "$clientTransactionId not found in persisted transactions")
        } else {
            dispatch(PersistenceActions.StoredTransactionResult(storedTransaction))
        }
    }

    override fun onoLookupTransaction(
        clientTransactionUUID: String,
        includeReceiptInfo: Boolean,
        onComplete: (OnoTransactionLookupResult) -> Unit,
        onError: (ErrorDetails) -> Unit
    ) {
        // Unlike getStoredTransaction, the lookup outcome goes to the callbacks, not through
        // dispatch.
        persistenceDriver.lookupTransaction(clientTransactionUUID, includeReceiptInfo, onComplete, onError)
    }
}
