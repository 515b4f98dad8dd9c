/*
 * Moves an unfinished QR transaction to CANCELLED and then emits a TransactionCompleted action. An
 * already completed transaction is handed to the state machine's ignoreAction, which returns
 * without changing anything.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.store.StateMachineResult

internal class TransactionCancelledReducer(
    private val state: QRTransactionData,
    private val action: QRTransactionActions.TransactionCancelled
) : Function1<QRTransaction, StateMachineResult<QRTransactionData>> {
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> =
        if (transaction.isCompleted) {
            QRTransactionStateMachine.ignoreAction(
                state,
                action,
                "The transaction is already completed"
            )
        } else {
            // With error details on the action, the recorded error keeps the state the transaction
            // was in before cancelling, for example POLLING_STATUS. With null details, the earlier
            // transactionError, which may itself be null, is kept. CANCELLED is in
            // completedStates, so the follow-up TransactionCompleted reaches its completed branch.
            StateMachineResult(
                state.copy(
                    transaction = transaction.copy(
                        state = QRTransactionState.CANCELLED,
                        transactionError = action.errorDetails?.let { errorDetails ->
                            TransactionError(
                                stateWhenOccurred = transaction.state,
                                errorDetails = errorDetails
                            )
                        } ?: transaction.transactionError
                    )
                ),
                actions = listOf(
                    QRTransactionActions.TransactionCompleted(
                        methodName = "transactionCancelled"
                    )
                )
            )
        }
}
