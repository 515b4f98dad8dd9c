/*
 * Reduces QR payment actions into new QRTransactionData plus follow-up actions. consumeAction
 * casts the store data and routes each action type to a private wrapper. The wrapper checks a
 * precondition and then calls a handler or reducer object as a function. Most wrappers need a
 * current transaction, while a start request instead needs valid amount, currency and client ID
 * input. When the check fails, the state is returned unchanged. The internal helpers (ignoring
 * actions, timeline events, retry delays, debug maps, marking a rejection) give the module a
 * shared way to build results.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.ono.OnoCommands
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.qr.models.QrRejectionFailure
import com.melvavik.ono.common.modules.qr.models.QrRejectionSuccess
import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.segment.SegmentCommands
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Invalid
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.utils.Messages

/**
 * A singleton with no mutable fields, so each call gets its state as an argument and returns the
 * next state inside a StateMachineResult.
 */
object QRTransactionStateMachine : StateMachine<QRTransactionData> {

    internal const val MAX_RETRY_LIMIT = 5
    /**
     * Counted in seconds, unlike toDelayMillis below, which returns milliseconds.
     */
    internal const val CHARGE_DELAY_SECONDS = 2

    override val name = "QRTransaction"
    /**
     * Default-constructed data that the store holds for this machine before any action has been
     * reduced.
     */
    override val initialState = QRTransactionData()

    override fun consumeAction(
        storeData: StoreData,
        action: Action
    ): StateMachineResult<QRTransactionData> {
        // Narrows the generic store entry to this machine's data type so every handler below gets
        // typed state.
        val data = castStoreData(storeData)
        // Kotlin takes the first matching branch. The two rejection successes and the two
        // rejection failures are wrapped in QrRejectionSuccess or QrRejectionFailure, so each pair
        // shares one handler. Any action type not listed goes to unhandledOrIgnored with
        // QRTransactionActions as the reference class.
        return when (action) {
            is OnoCommands.ServiceReady -> onoServiceReady(data, action)
            is OnoCommands.ServiceNotReady -> onoServiceNotReady(data, action)
            is QRTransactionActions.StartTransaction -> startQRTransaction(data, action)
            is TransactionActions.AbortTransaction -> abortQrTransaction(data, action)
            is QRTransactionActions.TransactionCancelled -> transactionCancelled(data, action)
            is QRTransactionActions.ChargeTransaction -> chargeTransaction(data, action)
            is QRTransactionActions.ChargeTransactionResponse -> chargeResponse(data, action)
            is QRTransactionActions.ChargeTransactionFailed -> chargeRequestFailed(data, action)
            is QRTransactionActions.PollTransaction -> pollTransaction(data, action)
            is QRTransactionActions.PollTransactionFailed -> pollTransactionFailed(data, action)
            is QRTransactionActions.PollTransactionResponse -> pollTransactionResponse(data, action)
            is QRTransactionActions.ConfirmCurrentTransaction -> confirmTransaction(data, action)
            is QRTransactionActions.TransactionConfirmed -> confirmationSuccessful(data, action)
            is QRTransactionActions.TransactionConfirmationFailed -> confirmationFailed(data, action)
            is QRTransactionActions.RejectCurrentTransaction -> rejectTransaction(data, action)
            is QRTransactionActions.TransactionRejected -> handleRejectionSuccess(data, QrRejectionSuccess(action))
            is QRTransactionActions.TransactionRejectedById -> handleRejectionSuccess(data, QrRejectionSuccess(action))
            is QRTransactionActions.TransactionRejectionFailed -> handleRejectionFailure(data, QrRejectionFailure(action))
            is QRTransactionActions.TransactionRejectionByIdFailed -> handleRejectionFailure(data, QrRejectionFailure(action))
            is QRTransactionActions.TransactionFailed -> failQrTransaction(data, action)
            is QRTransactionActions.TransactionCompleted -> transactionCompleted(data, action)
            else -> unhandledOrIgnored(data, action, QRTransactionActions::class)
        }
    }

    private fun onoServiceNotReady(state: QRTransactionData, action: OnoCommands.ServiceNotReady): StateMachineResult<QRTransactionData> {
        // The handler is built here, before the transaction check. It runs only when a
        // transaction is present.
        return givenNonNullTransaction(state, action, OnoServiceNotReadyHandler(state, action))
    }

    private fun onoServiceReady(state: QRTransactionData, action: OnoCommands.ServiceReady): StateMachineResult<QRTransactionData> {
        // Same pattern as the other wrappers: the handler object is built from state and action up
        // front, then applied only to a present transaction.
        return givenNonNullTransaction(state, action, OnoServiceReadyHandler(state, action))
    }

    private fun failQrTransaction(state: QRTransactionData, action: QRTransactionActions.TransactionFailed): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, FailQrTransactionHandler(state, action))
    }

    /**
     * Public read-only accessor that takes the whole store map rather than this machine's data. It
     * returns null when no transaction is held.
     */
    fun getTransaction(state: Map<String, StoreData>): QRTransaction? {
        return getStoreData(state).transaction
    }

    private fun abortQrTransaction(state: QRTransactionData, action: TransactionActions.AbortTransaction): StateMachineResult<QRTransactionData> {
        // An abort arriving with no current transaction is logged and dropped, with no follow-up
        // actions.
        return givenNonNullTransaction(state, action, AbortQrTransactionReducer(state, action))
    }

    private fun startQRTransaction(state: QRTransactionData, action: QRTransactionActions.StartTransaction): StateMachineResult<QRTransactionData> {
        // The only entry point gated on input validity rather than on an existing transaction.
        // Nothing here checks whether a transaction is already in progress before the start
        // reducer runs.
        return givenValidStartQrTransactionData(state, action, StartQRTransactionReducer(state, action))
    }

    private fun chargeResponse(state: QRTransactionData, action: QRTransactionActions.ChargeTransactionResponse): StateMachineResult<QRTransactionData> {
        // Constructor argument order differs between handlers: some take (action, state), others
        // (state, action). Match each class when editing.
        return givenNonNullTransaction(state, action, ChargeResponseReducer(action, state))
    }

    private fun pollTransactionResponse(state: QRTransactionData, action: QRTransactionActions.PollTransactionResponse): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, QRTransactionStateMachinePollTransactionResponse(action, state))
    }

    private fun transactionCompleted(state: QRTransactionData, action: QRTransactionActions.TransactionCompleted):StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, TransactionCompletedReducer(state, action))
    }

    private fun handleRejectionSuccess(state: QRTransactionData, rejectSuccess: QrRejectionSuccess):StateMachineResult<QRTransactionData> {
        // The handler gets the wrapped success, while the check uses the underlying action so that
        // a log line names the real action type.
        return givenNonNullTransaction(state, rejectSuccess.action, RejectionSuccessHandler(rejectSuccess, state))
    }

    /**
     * Internal entry point for marking the current transaction as rejected. Optional error details
     * and extra actions pass straight to the handler, and with no transaction the call is ignored
     * like any other action.
     */
    internal fun markTransactionAsRejected(state: QRTransactionData, action: Action, specificErrorDetails:ErrorDetails?, fireAndForgetActions: List<Action> = emptyList()): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, MarkTransactionAsRejectedHandler(state, action, specificErrorDetails, fireAndForgetActions))
    }

    private fun confirmationSuccessful(state: QRTransactionData, action: QRTransactionActions.TransactionConfirmed): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, ConfirmationSuccessfulHandler(action, state))
    }

    private fun chargeRequestFailed(state: QRTransactionData, action: QRTransactionActions.ChargeTransactionFailed): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, ChargeRequestFailedReducer(action, state))
    }

    private fun pollTransactionFailed(state: QRTransactionData, action: QRTransactionActions.PollTransactionFailed): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, QRTransactionStateMachinePollTransactionFailed(action, state))
    }

    private fun handleRejectionFailure(state: QRTransactionData, failure: QrRejectionFailure): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, failure.action, RejectionFailureHandler(failure, state))
    }

    private fun confirmationFailed(state: QRTransactionData, action: QRTransactionActions.TransactionConfirmationFailed): StateMachineResult<QRTransactionData> {
        return givenNonNullTransaction(state, action, ConfirmationFailedHandler(action, state))
    }

    private fun givenNonNullTransaction(
        state: QRTransactionData,
        runningAction: Action,
        qrTransactionFunction: (QRTransaction) -> StateMachineResult<QRTransactionData>
    ): StateMachineResult<QRTransactionData> {
        // The early return gives the handler a non-null QRTransaction. Without a transaction, the
        // result keeps the state unchanged, lists no actions and only logs the translated
        // NO_TRANSACTION message.
        val transaction = state.transaction
            ?: return ignoreAction(state, runningAction, Messages.Error.NO_TRANSACTION.translated())

        return qrTransactionFunction(transaction)
    }

    private fun givenValidStartQrTransactionData(
        state: QRTransactionData,
        action: QRTransactionActions.StartTransaction,
        startTransactionFunction: (
            amountInCents: Long,
            clientTransactionUUID: String,
            currency: OnoCurrency
        ) -> StateMachineResult<QRTransactionData>
    ): StateMachineResult<QRTransactionData> {
        // Parsed before the checks so that the else branch receives a non-null currency, since the
        // null case is handled by an earlier branch.
        val currency = OnoCurrency.valueOrNull(action.currency)
        // Raw request values for the analytics event. The amount becomes a string and the currency
        // keeps its unparsed text, so invalid input is recorded as received.
        val map = mapOf(
            "currency" to action.currency,
            "amount" to action.amountInCents.toString(),
            "clientTransactionUUID" to action.clientTransactionUUID
        )
        // Checks run in order (amount, then currency, then client ID), and only the first failure
        // is reported. Example: amount 0 with currency "XYZ" yields only the invalid-amount event
        // and failure. Every failure keeps the state unchanged.
        return when {
            // Zero and negative amounts are both rejected. The amount is in cents, so 1 is the
            // smallest accepted value.
            action.amountInCents <= 0L -> StateMachineResult(
                state,
                listOf(
                    SegmentCommands.TrackEvent(Events.TRANSACTION_START_FAILED_INVALID_AMOUNT, map),
                    QRTransactionCommands.TransactionStartFailed(Invalid.Amount(action.amountInCents))
                )
            )
            currency == null -> StateMachineResult(
                state,
                listOf(
                    SegmentCommands.TrackEvent(Events.TRANSACTION_START_FAILED_INVALID_CURRENCY, map),
                    QRTransactionCommands.TransactionStartFailed(Invalid.Currency(action.currency))
                )
            )
            // Trimming rejects whitespace-only IDs such as "   ". An accepted ID is still passed
            // on untrimmed.
            action.clientTransactionUUID.trim().isEmpty() ->
                StateMachineResult(
                    state,
                    listOf(
                        SegmentCommands.TrackEvent(Events.TRANSACTION_START_FAILED_INVALID_CLIENT_TRANSACTION_ID, map),
                        QRTransactionCommands.TransactionStartFailed(Invalid.ClientTransactionId(action.clientTransactionUUID))
                    )
                )
            else -> startTransactionFunction(
                action.amountInCents,
                action.clientTransactionUUID,
                currency
            )
        }
    }

    /**
     * Logs at debug level and leaves the state unchanged. When endTask is given, a TaskEnded
     * action is emitted so that the named activity task is closed even though the action is
     * ignored.
     */
    internal fun ignoreAction(
        state: QRTransactionData,
        action: Action,
        reason: String,
        endTask: ActivityTaskName? = null
    ): StateMachineResult<QRTransactionData> {
        Logger.d(tag(), "Ignore action $action because $reason")
        return if (endTask == null) {
            StateMachineResult(state)
        } else {
            StateMachineResult(
                state,
                listOf(ActivityTimelineActions.TaskEnded(endTask))
            )
        }
    }

    /**
     * Keeps the state unchanged but records a yellow timeline event for activity tied to an
     * unknown transaction, so it still shows on the timeline.
     */
    internal fun ignoreDifferentTransactionAction(
        state: QRTransactionData,
        description: String
    ): StateMachineResult<QRTransactionData> {
        return StateMachineResult(
            state,
            listOf(
                timelineEventAction(
                    ActivityEventName.ACTIVITY_EVENT_FOR_UNKNOWN_TRANSACTION,
                    description,
                    eventColor = "yellow"
                )
            )
        )
    }

    internal fun timelineEventAction(
        eventName: ActivityEventName,
        maybeDescription: String?,
        eventColor: String = "yellow"
    ): ActivityTimelineActions.EventOccurred {

        // A null description falls back to the unknown-connection-error message, so the timeline
        // event always has text.
        val description = maybeDescription ?: Messages.Error.UNKNOWN_CONNECTION_ERROR_OCCURRED
        return ActivityTimelineActions
            .EventOccurred(
                ActivityEvent(eventName, description, eventColor)
            )
    }

    // One second per retry, capped at three seconds.
    internal fun toDelayMillis(retryNumber: Int) = (retryNumber * 1000L).coerceAtMost(3000L)

    /**
     * Kotlin's toString on a null ErrorDetails yields the string "null", so the map never holds a
     * null value.
     */
    internal fun debuggingInfoMap(debugDescription: String, causedByError: ErrorDetails?) = mapOf(
        "debugDescription" to debugDescription,
        "causedByError" to causedByError.toString()
    )

    private fun transactionCancelled(
        state: QRTransactionData,
        action: QRTransactionActions.TransactionCancelled
    ): StateMachineResult<QRTransactionData> {
        // Cancellation, like most actions here, is dropped when no transaction is held.
        return givenNonNullTransaction(state, action, TransactionCancelledReducer(state, action))
    }

    private fun chargeTransaction(
        state: QRTransactionData,
        action: QRTransactionActions.ChargeTransaction
    ): StateMachineResult<QRTransactionData> {
        // The charge reducer runs only against a present transaction.
        return givenNonNullTransaction(state, action, ChargeTransactionReducer(state, action))
    }

    private fun pollTransaction(
        state: QRTransactionData,
        action: QRTransactionActions.PollTransaction
    ): StateMachineResult<QRTransactionData> {
        // Polling is gated the same way, so a poll that arrives after the transaction has been
        // cleared from state is logged and ignored.
        return givenNonNullTransaction(state, action, QRTransactionStateMachinePollTransaction(state, action))
    }

    private fun rejectTransaction(state: QRTransactionData, action: QRTransactionActions.RejectCurrentTransaction):StateMachineResult<QRTransactionData> {
        // Rejection requests need a current transaction. Their outcomes come back through the
        // success and failure handlers above.
        return givenNonNullTransaction(state, action, QRTransactionStateMachineRejectTransaction(state, action))
    }

    private fun confirmTransaction(
        state: QRTransactionData,
        action: QRTransactionActions.ConfirmCurrentTransaction
    ): StateMachineResult<QRTransactionData> {
        // A confirmation request with no current transaction is logged and ignored, like the other
        // gated actions.
        return givenNonNullTransaction(state, action, ConfirmTransactionReducer(state, action))
    }

}
