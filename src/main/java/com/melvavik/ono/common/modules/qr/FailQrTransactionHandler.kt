/*
 * Applies a dispatched TransactionFailed action to the current QR transaction, choosing between a
 * local failure and a rejection. The choice rests on chargeApiCallCount. If no charge call has
 * been made, the transaction is set to FAILED directly. Otherwise the work is handed to
 * markTransactionAsRejected together with a RejectCurrentTransaction action.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.store.StateMachineResult

internal class FailQrTransactionHandler(
    private val state: QRTransactionData,
    private val action: QRTransactionActions.TransactionFailed,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        // Nothing was charged yet, so the transaction can simply be marked as failed.
        return if (qrTransaction.chargeApiCallCount <= 0) {
            // The error records the state the transaction was in before it became FAILED, because
            // qrTransaction still holds the old state at this point.
            StateMachineResult(
                state = state.copy(
                    transaction = qrTransaction.copy(
                        state = QRTransactionState.FAILED,
                        transactionError = TransactionError(
                            stateWhenOccurred = qrTransaction.state,
                            errorDetails = action.errorDetails,
                        ),
                    ),
                ),
                actions = listOf(
                    QRTransactionActions.TransactionCompleted(
                        methodName = "failQrTransaction:mark-as-failed",
                    ),
                ),
            )
        } else {
            // Any positive call count, even 1, takes this path. The action's errorDetails are
            // passed as the specific error details for the rejection.
            QRTransactionStateMachine.markTransactionAsRejected(
                state = state,
                action = action,
                specificErrorDetails = action.errorDetails,
                fireAndForgetActions = listOf(
                    QRTransactionActions.RejectCurrentTransaction(
                        rejectReason =
                        "Failing the transaction based on the dispatched fail transaction action",
                    ),
                ),
            )
        }
    }
}
