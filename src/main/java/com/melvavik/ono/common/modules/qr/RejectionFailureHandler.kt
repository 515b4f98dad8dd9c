/*
 * Decides what to do when a rejection call for a QR transaction fails. Branches are tried in
 * order. Failures for another transaction, or for an already completed one, are ignored. Retryable
 * failures in a rejecting state are retried while rejectionApiCallCount allows. Exhausted or
 * non-retryable failures in REJECTING still mark the transaction rejected, with UnableToReject
 * details. The same failure in CANCELLING is reported as a cancellation instead, and any other
 * state fails as unexpected. Every message is built with failure.isByClientId.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.qr.models.QrRejectionFailure
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class RejectionFailureHandler(
    private val failure: QrRejectionFailure,
    private val state: QRTransactionData,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        return when {
            // This is checked first, before completion, so another transaction's failure never
            // affects this transaction's outcome.
            failure.isForDifferentTransaction(qrTransaction) -> {
                QRTransactionStateMachine.ignoreDifferentTransactionAction(
                    state,
                    Messages.Internal.foreignRejectFailed(
                        failure.isByClientId,
                        failure.transactionId,
                        failure.errorDetails,
                    ),
                )
            }
            qrTransaction.isCompleted -> {
                QRTransactionStateMachine.ignoreAction(state, failure.action, "The transaction is already completed")
            }
            // The retry branch accepts every state in rejectingStates, while the branches below
            // single out only REJECTING and CANCELLING. A state in rejectingStates other than
            // those two falls to the else branch once retries stop. Because of <=, a count equal
            // to MAX_RETRY_LIMIT still retries: with a limit of 3, counts up to 3 retry and 4 does
            // not.
            failure.isRetryableFailure &&
                qrTransaction.rejectionApiCallCount <= QRTransactionStateMachine.MAX_RETRY_LIMIT &&
                qrTransaction.state in QRTransactionState.rejectingStates
            -> {
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.RejectCurrentTransaction(
                            Messages.Internal.rejectionRetry(
                                failure.isByClientId,
                                qrTransaction.nextRejectRetryNo,
                            ),
                        ),
                    ),
                )
            }
            // Reached when the failure is not retryable or the retries are used up. The rejection
            // is still recorded, with the retry limit and the original error kept in the debugging
            // info.
            qrTransaction.state == QRTransactionState.REJECTING -> {
                QRTransactionStateMachine.markTransactionAsRejected(
                    state,
                    failure.action,
                    specificErrorDetails =
                    TransactionErrorDetails.UnableToReject(
                        debuggingInfo =
                        QRTransactionStateMachine.debuggingInfoMap(
                            Messages.Internal.rejectRetriedExhausted(
                                failure.isByClientId,
                                QRTransactionStateMachine.MAX_RETRY_LIMIT,
                            ),
                            failure.errorDetails,
                        ),
                    ),
                )
            }
            // In CANCELLING, a failed rejection ends as a cancellation rather than a failure, and
            // the rejection error is kept as debugging info.
            qrTransaction.state == QRTransactionState.CANCELLING -> {
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.TransactionCancelled(
                            TransactionErrorDetails.ChargeCancelled(
                                debuggingInfo = QRTransactionStateMachine.debuggingInfoMap(
                                    Messages.Internal.rejectionForCancelledTransactionFailed(failure.isByClientId),
                                    failure.errorDetails,
                                ),
                            ),
                        ),
                    ),
                )
            }
            else -> {
                // NotInExpectedState lists the whole rejectingStates set as the expected states.
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.TransactionFailed(
                            errorDetails = TransactionErrorDetails.NotInExpectedState(
                                currentState = qrTransaction.state,
                                expectedStates = QRTransactionState.rejectingStates,
                                causeAction = failure.action,
                                debuggingInfo =
                                QRTransactionStateMachine.debuggingInfoMap(
                                    Messages.Internal.rejectionFailed(failure.isByClientId),
                                    failure.errorDetails,
                                ),
                            ),
                        ),
                    ),
                )
            }
        }
    }
}
