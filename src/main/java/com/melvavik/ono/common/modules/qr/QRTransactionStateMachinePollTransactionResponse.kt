/*
 * Applies a charge-status poll response to the current QR transaction. Responses for another
 * switch transaction id are dropped. Outside POLLING_STATUS, the response is ignored for completed
 * or finalizing transactions; otherwise it is stored and the transaction fails. In POLLING_STATUS,
 * the mapped charge result picks the next step: pending polls again, approved asks for
 * confirmation, declined completes as DECLINED, cancelled cancels, error goes through rejection,
 * and anything else fails. Every branch past the ignores keeps the raw response and its
 * chargeResult string on the transaction.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class QRTransactionStateMachinePollTransactionResponse(private val action: QRTransactionActions.PollTransactionResponse, private val currentState: QRTransactionData) : Function1<QRTransaction, StateMachineResult<QRTransactionData>> {
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> {
        // The raw chargeResult string is mapped once here and is only consulted in the
        // POLLING_STATUS branch. Any value not matched below reaches the UnhandledChargeResult
        // failure.
        val mappedChargeResult = ChargeResult.fromStringValue(action.onoTransactionResult.chargeResult)
        val onoTransactionResult = action.onoTransactionResult
        return when {
            transaction.switchTransactionId != onoTransactionResult.switchTransactionId -> QRTransactionStateMachine.ignoreDifferentTransactionAction(currentState,
                    Messages.Internal.foreignPollResult(onoTransactionResult.switchTransactionId))
            // A response that arrives after the state has moved on is still recorded on the
            // transaction, even though the transaction then fails as NotInExpectedState.
            QRTransactionState.POLLING_STATUS != transaction.state -> when {
                transaction.isCompleted -> QRTransactionStateMachine.ignoreAction(currentState, action, "The transaction is already completed")
                transaction.isFinalizing -> QRTransactionStateMachine.ignoreAction(currentState, action, "The transaction is going through the finalization process", ActivityTaskName.POLLING_CHARGE_RESULT)
                else -> StateMachineResult(currentState.copy(transaction = transaction.copy(onoTransactionResult = onoTransactionResult, chargeResult = onoTransactionResult.chargeResult)),
                        listOf(ActivityTimelineActions.TaskEnded(ActivityTaskName.POLLING_CHARGE_RESULT),
                                QRTransactionActions.TransactionFailed(TransactionErrorDetails.NotInExpectedState(transaction.state, setOf(QRTransactionState.POLLING_STATUS), action))))
            }
            else -> when (mappedChargeResult) {
                // A pending charge resets the poll failure counter and polls again
                ChargeResult.CHARGE_PENDING -> StateMachineResult(currentState.copy(transaction = transaction.copy(onoTransactionResult = onoTransactionResult, chargeResult = onoTransactionResult.chargeResult, pollingApiCallFailCount = 0)),
                        listOf(QRTransactionActions.PollTransaction(reason = "got a successful polling response, the charge was PENDING")))
                // Approval does not change the state itself. It ends the polling task and hands
                // over through a ConfirmCurrentTransaction action.
                ChargeResult.CHARGE_APPROVED -> StateMachineResult(currentState.copy(transaction = transaction.copy(onoTransactionResult = onoTransactionResult, chargeResult = onoTransactionResult.chargeResult)),
                        listOf(ActivityTimelineActions.TaskEnded(ActivityTaskName.POLLING_CHARGE_RESULT),
                                QRTransactionActions.ConfirmCurrentTransaction(confirmReason = "got a successful polling response, the charge was APPROVED")))
                // Declined is the only branch that sets the state directly. stateWhenOccurred
                // records POLLING_STATUS, since this branch is only reached from that state. The
                // message prefers errorMessage over chargeResultMessage.
                ChargeResult.CHARGE_DECLINED -> StateMachineResult(currentState.copy(transaction = transaction.copy(
                        state = QRTransactionState.DECLINED,
                        onoTransactionResult = onoTransactionResult,
                        chargeResult = onoTransactionResult.chargeResult,
                        transactionError = TransactionError(stateWhenOccurred = transaction.state, errorDetails = TransactionErrorDetails.ChargeDeclined(chargeResultMessage = onoTransactionResult.errorMessage
                                ?: onoTransactionResult.chargeResultMessage)))),
                        listOf(QRTransactionActions.TransactionCompleted("pollTransactionResponse:$mappedChargeResult")))
                // Unlike the approved and unhandled branches, no TaskEnded is emitted here. The
                // cancellation is passed on through a TransactionCancelled action.
                ChargeResult.CHARGE_CANCELLED -> StateMachineResult(
                        currentState = currentState.copy(transaction = transaction.copy(onoTransactionResult = onoTransactionResult, chargeResult = onoTransactionResult.chargeResult)),
                        actions = listOf(QRTransactionActions.TransactionCancelled(TransactionErrorDetails.ChargeCancelled(onoTransactionResult.errorMessage ?: onoTransactionResult.chargeResultMessage))))
                // The updated state carrying the response is passed in, so the rejection helper
                // builds on it rather than on the older currentState.
                ChargeResult.CHARGE_ERROR -> QRTransactionStateMachine.markTransactionAsRejected(
                        state = currentState.copy(transaction = transaction.copy(onoTransactionResult = onoTransactionResult, chargeResult = onoTransactionResult.chargeResult)),
                        action = action,
                        specificErrorDetails = TransactionErrorDetails.ChargeError(onoTransactionResult.errorMessage ?: onoTransactionResult.chargeResultMessage))
                else -> StateMachineResult(currentState.copy(transaction = transaction.copy(onoTransactionResult = onoTransactionResult, chargeResult = onoTransactionResult.chargeResult)),
                        actions = listOf(ActivityTimelineActions.TaskEnded(ActivityTaskName.POLLING_CHARGE_RESULT),
                                QRTransactionActions.TransactionFailed(TransactionErrorDetails.UnhandledChargeResult(
                                        chargeResult = onoTransactionResult.chargeResult,
                                        chargeResultMessage = onoTransactionResult.errorMessage
                                                ?: onoTransactionResult.chargeResultMessage))))
            }
        }
    }
}
