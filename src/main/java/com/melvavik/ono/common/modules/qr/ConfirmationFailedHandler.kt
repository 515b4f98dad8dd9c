/*
 * Decides how the QR state machine reacts when a confirmation call reports failure for the current
 * transaction. The when branches are checked in order, and the first match wins. Failures for
 * another switch transaction id, or for a completed transaction, are ignored. A retryable error in
 * CONFIRMING is retried while the call count allows. Any other failure in CONFIRMING is logged to
 * the timeline and escalated, and every other state counts as unexpected. State is never changed
 * here: every outcome is returned as follow-up actions in the StateMachineResult.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class ConfirmationFailedHandler(
    private val action: QRTransactionActions.TransactionConfirmationFailed,
    private val state: QRTransactionData,
) :
    (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        return when {
            // This is checked first, so a failure that belongs to another transaction is dropped
            // before this transaction's completion or state is looked at.
            action.switchTransactionId != qrTransaction.switchTransactionId -> {
                QRTransactionStateMachine.ignoreDifferentTransactionAction(
                    state = state,
                    description = Messages.Internal.foreignConfirmFailure(
                        switchId = action.switchTransactionId,
                    ),
                )
            }
            qrTransaction.isCompleted -> {
                QRTransactionStateMachine.ignoreAction(state, action, "The transaction is already completed")
            }
            // All three conditions must hold, so a retryable error outside CONFIRMING goes to the
            // else branch. The count test uses <=, so a count equal to MAX_RETRY_LIMIT still
            // retries: with a limit of 3, counts up to 3 retry and a count of 4 falls through to
            // the next branch.
            action.hasRetryableError() &&
                qrTransaction.confirmationApiCallCount <= QRTransactionStateMachine.MAX_RETRY_LIMIT &&
                qrTransaction.state == QRTransactionState.CONFIRMING -> {
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.ConfirmCurrentTransaction(
                            confirmReason =
                            Messages.Internal.confirmRetry(
                                qrTransaction.nextConfirmationRetryNo,
                            ),
                        ),
                    ),
                )
            }
            // Reached in CONFIRMING when the error is not retryable or the retry count is over the
            // limit. The timeline event is listed before TransactionFailed in the returned
            // actions.
            qrTransaction.state == QRTransactionState.CONFIRMING -> {
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        ActivityTimelineActions.EventOccurred(
                            event = ActivityEvent(
                                title = ActivityEventName.CHARGE_CONFIRMATION_FAILED,
                                description = action.errorDetails.userDescription,
                                color = "red",
                            ),
                        ),
                        QRTransactionActions.TransactionFailed(
                            errorDetails = TransactionErrorDetails.UnableToConfirm(
                                debuggingInfo = QRTransactionStateMachine.debuggingInfoMap(
                                    debugDescription = Messages.Error.CONFIRMATION_FAILED.translated(),
                                    causedByError = action.errorDetails,
                                ),
                            ),
                        ),
                    ),
                )
            }
            else -> {
                // Any state other than CONFIRMING lands here, whether or not the error is
                // retryable.
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.TransactionFailed(
                            TransactionErrorDetails.NotInExpectedState(
                                currentState = qrTransaction.state,
                                expectedStates = setOf(QRTransactionState.CONFIRMING),
                                causeAction = action,
                                debuggingInfo = Messages.Error.CONFIRMATION_FAILED,
                            ),
                        ),
                    ),
                )
            }
        }
    }
}
