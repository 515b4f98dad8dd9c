/*
 * Moves the current QR transaction to REJECTED and finishes it, unless it has already completed,
 * in which case the action is ignored. The caller supplies the triggering action, optional
 * specific error details and extra actions to emit. Those extra actions are returned ahead of a
 * final TransactionCompleted, so they keep their given order and completion always comes last.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachineResult

internal class MarkTransactionAsRejectedHandler(
    private val state: QRTransactionData,
    private val action: Action,
    private val specificErrorDetails: ErrorDetails?,
    private val fireAndForgetActions: List<Action>,
) :
    (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        return when {
            // Completion is checked before anything else, so an already finished transaction keeps
            // its state and error untouched.
            qrTransaction.isCompleted -> {
                QRTransactionStateMachine.ignoreAction(state, action, "The transaction is already completed")
            }
            else -> {
                StateMachineResult(
                    state = state.copy(
                        transaction = qrTransaction.copy(
                            state = QRTransactionState.REJECTED,
                            // Prefer the given details, then the existing error, then a generic rejection.
                            transactionError = specificErrorDetails?.let {
                                // stateWhenOccurred is taken from the transaction before the
                                // change to REJECTED. For example, a rejection reached from
                                // CANCELLING records CANCELLING.
                                TransactionError(
                                    stateWhenOccurred = qrTransaction.state,
                                    errorDetails = it,
                                )
                            } ?: qrTransaction.transactionError ?: TransactionError(
                                stateWhenOccurred = qrTransaction.state,
                                errorDetails = TransactionErrorDetails.QrTransactionRejected(),
                            ),
                        ),
                    ),
                    actions = fireAndForgetActions + QRTransactionActions.TransactionCompleted(
                        methodName = "rejectionSuccessful",
                    ),
                )
            }
        }
    }
}
