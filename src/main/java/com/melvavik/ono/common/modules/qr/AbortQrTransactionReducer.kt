/*
 * Handles an app-requested abort of the current QR transaction and returns the new state plus
 * follow-up actions. Branches are tried top to bottom, so a completed transaction is ignored
 * before abortability is checked. When the abort goes ahead, a TransactionError is recorded with
 * the state at abort time and Cancelled.ByApp. A CANCEL_TRANSACTION timeline event is then logged,
 * and RejectCurrentTransaction is emitted to carry the rejection forward.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState

/**
 * Implements a function type, so the state machine can call an instance like a function with the
 * transaction it holds. The captured currentState is the base that every result is built from.
 */
internal class AbortQrTransactionReducer(
        private val currentState: QRTransactionData,
        private val action: TransactionActions.AbortTransaction,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {

    /**
     * The two abortable branches emit identical actions and differ only in state. With
     * chargeApiCallCount 0 the state becomes CANCELLING. With a count of 2 the state is left as it
     * was and only the error is recorded. The reject reason falls back to the translated
     * TRANSACTION_CANCELLED_FROM_APP when action.error.message is null. Cancelled.ByApp receives
     * the raw, possibly null, message.
     */
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> = when {
        // Tested first so a finished transaction is never reopened, whatever isAbortable would
        // report for it.
        transaction.isCompleted -> QRTransactionStateMachine.ignoreAction(
                currentState,
                action,
                "The transaction is already completed"
        )

        // The ignore message names the current state, so the log shows why the abort was refused.
        !transaction.isAbortable -> QRTransactionStateMachine.ignoreAction(
                currentState,
                action,
                Messages.Internal.unabortableState(transaction.state)
        )

        // No charge request has been sent yet, so the transaction can move straight to cancelling
        transaction.chargeApiCallCount <= 0 -> StateMachineResult(
                newState = currentState.copy(
                        transaction = transaction.copy(
                                state = QRTransactionState.CANCELLING,
                                transactionError = TransactionError(
                                        transaction.state,
                                        Cancelled.ByApp(action.error.message)
                                )
                        )
                ),
                actions = listOf(
                        ActivityTimelineActions.EventOccurred(
                                ActivityEvent(
                                        ActivityEventName.CANCEL_TRANSACTION,
                                        Messages.Error.TRANSACTION_CANCELLED_FROM_APP.toString(),
                                        "yellow"
                                )
                        ),
                        QRTransactionActions.RejectCurrentTransaction(
                                action.error.message
                                        ?: Messages.Error.TRANSACTION_CANCELLED_FROM_APP.translated()
                        )
                )
        )

        else -> StateMachineResult(
                newState = currentState.copy(
                        transaction = transaction.copy(
                                transactionError = TransactionError(
                                        transaction.state,
                                        Cancelled.ByApp(action.error.message)
                                )
                        )
                ),
                actions = listOf(
                        ActivityTimelineActions.EventOccurred(
                                ActivityEvent(
                                        ActivityEventName.CANCEL_TRANSACTION,
                                        Messages.Error.TRANSACTION_CANCELLED_FROM_APP.toString(),
                                        "yellow"
                                )
                        ),
                        QRTransactionActions.RejectCurrentTransaction(
                                action.error.message
                                        ?: Messages.Error.TRANSACTION_CANCELLED_FROM_APP.translated()
                        )
                )
        )
    }
}
