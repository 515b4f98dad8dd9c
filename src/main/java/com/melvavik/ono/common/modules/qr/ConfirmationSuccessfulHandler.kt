/*
 * Handles a successful confirmation response for the current QR transaction and turns it into a
 * final outcome. Branches run top to bottom. A different switch transaction id, or an already
 * completed transaction, is ignored. A state other than CONFIRMING is reported as unexpected, and
 * only after that is the stored chargeResult inspected. An approved charge is the one path that
 * changes state: it sets the transaction to APPROVED and emits TransactionCompleted. Any other
 * charge result fails the transaction.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class ConfirmationSuccessfulHandler(
    private val action: QRTransactionActions.TransactionConfirmed,
    private val state: QRTransactionData,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        return when {
            action.switchTransactionId != qrTransaction.switchTransactionId ->
                QRTransactionStateMachine.ignoreDifferentTransactionAction(
                    state = state,
                    description = Messages.Internal.foreignConfirmSuccess(
                        switchId = action.switchTransactionId,
                    ),
                )
            qrTransaction.isCompleted -> {
                QRTransactionStateMachine.ignoreAction(
                    state = state,
                    action = action,
                    reason = "The transaction is already completed",
                )
            }
            // This check comes before the charge result is read, so even an approved charge fails
            // as NotInExpectedState when the transaction is not in CONFIRMING.
            qrTransaction.state != QRTransactionState.CONFIRMING -> {
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.TransactionFailed(
                            errorDetails = TransactionErrorDetails.NotInExpectedState(
                                currentState = qrTransaction.state,
                                expectedStates = setOf(QRTransactionState.CONFIRMING),
                                causeAction = action,
                            ),
                        ),
                    ),
                )
            }
            // Approval is read from the stored transaction's chargeResult, not from the action.
            // The comparison ignores letter case, with the enum value as the receiver, so a stored
            // value differing only in case still matches and a null chargeResult goes to the else
            // branch.
            ChargeResult.CHARGE_APPROVED.value.equals(qrTransaction.chargeResult, true) -> {
                StateMachineResult(
                    state = state.copy(
                        transaction = qrTransaction.copy(
                            state = QRTransactionState.APPROVED,
                        ),
                    ),
                    actions = listOf(
                        QRTransactionActions.TransactionCompleted(
                            methodName = "confirmationSuccessful",
                        ),
                    ),
                )
            }
            else -> {
                // Covers every non-approved result, including null, and carries the stored
                // chargeResult into the error details.
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.TransactionFailed(
                            errorDetails = TransactionErrorDetails.ConfirmedUnApprovedCharge(
                                chargeResult = qrTransaction.chargeResult,
                            ),
                        ),
                    ),
                )
            }
        }
    }
}
