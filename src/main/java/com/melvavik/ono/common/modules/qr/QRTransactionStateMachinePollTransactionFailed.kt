/*
 * Handles a failed charge-status poll reported by PollTransactionFailed. Results for a different
 * switch transaction id are ignored, as are results for a transaction that is already completed or
 * finalizing. In POLLING_STATUS, a retryable error under the limit stores the next failure count
 * and dispatches PollTransaction again. That count then selects the retry timeline event and the
 * request delay. Any other case ends the polling task and fails the transaction.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class QRTransactionStateMachinePollTransactionFailed(private val action: QRTransactionActions.PollTransactionFailed, private val currentState: QRTransactionData) : Function1<QRTransaction, StateMachineResult<QRTransactionData>> {
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> {
        val taskName = ActivityTaskName.POLLING_CHARGE_RESULT
        return when {
            // The id check runs first, so a failure from another transaction's poll is discarded
            // before any state of this one is examined.
            action.switchTransactionId != transaction.switchTransactionId -> QRTransactionStateMachine.ignoreDifferentTransactionAction(currentState,
                    Messages.Internal.foreignPollResultFailed(action.switchTransactionId, action.errorDetails))
            transaction.isCompleted -> QRTransactionStateMachine.ignoreAction(currentState, action, "The transaction is already completed", taskName)
            transaction.isFinalizing -> QRTransactionStateMachine.ignoreAction(currentState, action, "The transaction is going through the finalization process", taskName)
            else -> when (transaction.state) {
                // Retryable failures poll again until the retry limit is reached
                QRTransactionState.POLLING_STATUS -> if (action.hasRetryableError() && transaction.pollingApiCallFailCount < QRTransactionStateMachine.MAX_RETRY_LIMIT) {
                    // The same nextPollingRetryNo value is stored and quoted in the retry reason,
                    // which keeps the message in step with the counter that PollTransaction reads.
                    StateMachineResult(currentState.copy(
                            transaction = transaction.copy(pollingApiCallFailCount = transaction.nextPollingRetryNo)),
                            listOf(QRTransactionActions.PollTransaction(reason = Messages.Internal.retryPolling(transaction.nextPollingRetryNo))))
                } else {
                    // This branch is reached for non-retryable errors or once the failure count
                    // reaches MAX_RETRY_LIMIT. The original error details are passed on unchanged.
                    StateMachineResult(currentState,
                            listOf(ActivityTimelineActions.TaskEnded(taskName),
                                    QRTransactionActions.TransactionFailed(action.errorDetails)))
                }
                else -> StateMachineResult(currentState,
                        listOf(ActivityTimelineActions.TaskEnded(taskName),
                                QRTransactionActions.TransactionFailed(TransactionErrorDetails.NotInExpectedState(transaction.state, setOf(QRTransactionState.POLLING_STATUS), action))))
            }
        }
    }
}
