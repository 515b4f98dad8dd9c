/*
 * Decides what follows a failed charge request: ignore it, retry the charge, or fail the
 * transaction. A failure for another clientTransactionId is ignored first, then a completed
 * transaction, then the retry test. Any other case ends the FETCH_QR_CODE timeline task and emits
 * TransactionFailed with the failure's details. The retry and failure branches return currentState
 * unchanged. A retry is requested as a ChargeTransaction action, so the count is advanced there.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class ChargeRequestFailedReducer(
        private val action: QRTransactionActions.ChargeTransactionFailed,
        private val currentState: QRTransactionData,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {

    /**
     * The limit test is inclusive. A failure when chargeApiCallCount equals MAX_RETRY_LIMIT still
     * schedules another charge, and so does a retryable failure once the transaction has left
     * FETCHING is not retried.
     */
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> = when {
        // Matching on clientTransactionId first keeps a late failure from an earlier transaction
        // from affecting this one.
        action.clientTransactionId != transaction.clientTransactionId -> QRTransactionStateMachine.ignoreDifferentTransactionAction(
                currentState,
                Messages.Internal.foreignChargeResultFailed(
                        action.clientTransactionId, action.errorDetails
                )
        )

        transaction.isCompleted -> QRTransactionStateMachine.ignoreAction(
                currentState,
                action,
                "The transaction is already completed"
        )

        // Retry the charge while still fetching and under the retry limit
        action.hasRetryableError() && transaction.state == QRTransactionState.FETCHING &&
                transaction.chargeApiCallCount <= QRTransactionStateMachine.MAX_RETRY_LIMIT -> StateMachineResult(
                newState = currentState,
                actions = listOf(
                        QRTransactionActions.ChargeTransaction(
                                chargeReason = Messages.Internal.chargeRetry(transaction.nextChargeRetryNo)
                        )
                )
        )

        else -> StateMachineResult(
                newState = currentState,
                actions = listOf(
                        ActivityTimelineActions.TaskEnded(ActivityTaskName.FETCH_QR_CODE),
                        QRTransactionActions.TransactionFailed(action.errorDetails)
                )
        )
    }
}
