/*
 * Handles a successful rejection response for the current QR transaction. Responses for another
 * transaction are ignored. If the transaction is CANCELLING, the success is reported as a
 * cancellation with no error details. Otherwise markTransactionAsRejected finishes the transaction
 * with no specific details.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.qr.models.QrRejectionSuccess
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class RejectionSuccessHandler(
    private val success: QrRejectionSuccess,
    private val state: QRTransactionData,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        return when {
            success.isForDifferentTransaction(qrTransaction) -> {
                QRTransactionStateMachine.ignoreDifferentTransactionAction(
                    state,
                    Messages.Internal.foreignRejectSuccess(success.isByClientId, success.transactionId),
                )
            }
            // This reads the state through state.transaction rather than the qrTransaction
            // parameter. If state.transaction is null, the comparison is false and the else branch
            // is taken.
            state.transaction?.state == QRTransactionState.CANCELLING -> {
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        QRTransactionActions.TransactionCancelled(
                            errorDetails = null,
                        ),
                    ),
                )
            }
            else -> {
                // Null specific details are passed, so no error is built from this success
                // response.
                QRTransactionStateMachine.markTransactionAsRejected(
                    state,
                    success.action,
                    specificErrorDetails = null,
                )
            }
        }
    }
}
