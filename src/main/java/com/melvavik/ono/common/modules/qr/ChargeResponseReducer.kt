/*
 * Handles the response to a charge request, which either carries a QR code to show the payer or
 * reports how the charge ended. The response is matched to the transaction by clientTransactionId.
 * Completed and finalizing transactions are then handled before the QR code is examined. A
 * response arriving while finalizing is stored but rejected. One without a code is mapped to
 * DECLINED, CANCELLED or FAILED and completed. One with a code is stored, presented, and followed
 * by polling.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.TransactionError
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

internal class ChargeResponseReducer(
        private val action: QRTransactionActions.ChargeTransactionResponse,
        private val currentState: QRTransactionData
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {

    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> {
        val onoTransactionResult = action.onoTransactionResult
        // The code is reached through two nullable links, so a missing paymentInfo or
        // masterpassInfo counts the same as a missing code and leads to the no-code branch.
        val qrCode = onoTransactionResult.paymentInfo?.masterpassInfo?.code
        return when {
            // Ignoring foreign results keeps a response to an earlier transaction from overwriting
            // this one.
            onoTransactionResult.clientTransactionId != transaction.clientTransactionId -> QRTransactionStateMachine.ignoreDifferentTransactionAction(
                    currentState,
                    Messages.Internal.foreignChargeResult(
                            onoTransactionResult.clientTransactionId
                    )
            )
            transaction.isCompleted -> QRTransactionStateMachine.ignoreAction(
                    currentState,
                    action,
                    "The transaction is already completed"
            )
            // Checked before the QR code, so even a valid code is not shown once finalizing has
            // begun. The switchTransactionId and the full result are still saved, while the state
            // is left as it is.
            transaction.isFinalizing -> {
                // CANCELLING gets the cancelled-transaction message; every other finalizing state
                // is treated as a rejection already in progress.
                val details: ErrorDetails = when (transaction.state) {
                    QRTransactionState.CANCELLING -> TransactionErrorDetails.CancellingQrTransaction(
                            Messages.Error.GOT_QR_FOR_CANCELLED_TRANSACTION
                    )
                    else -> TransactionErrorDetails.QrTransactionRejected(
                            "qrTransaction was being rejected before the qrCode response was received, thus reject this qrCode"
                    )
                }
                // The chosen details supply both the stored error and the reject reason.
                // FETCH_QR_CODE is ended because no code will be shown.
                StateMachineResult(
                        newState = currentState.copy(
                                transaction = transaction.copy(
                                        switchTransactionId = onoTransactionResult.switchTransactionId,
                                        onoTransactionResult = onoTransactionResult,
                                        transactionError = TransactionError(
                                                transaction.state,
                                                details
                                        )
                                )
                        ),
                        actions = listOf(
                                ActivityTimelineActions.TaskEnded(ActivityTaskName.FETCH_QR_CODE),
                                QRTransactionActions.RejectCurrentTransaction(
                                        details.userDescription
                                )
                        )
                )
            }
            // Without a QR code the charge has already ended, so map its result to a final state
            qrCode == null -> {
                // Only the declined and cancelled results have their own states. For example,
                // CHARGE_DECLINED gives DECLINED, while any other result gives FAILED.
                val chargeResult = ChargeResult.fromStringValue(onoTransactionResult.chargeResult)
                // The raw chargeResult string is stored next to the new state and embedded in the
                // TransactionCompleted reason for tracing. This branch ends no FETCH_QR_CODE task,
                // unlike the other two answering branches.
                StateMachineResult(
                        newState = currentState.copy(
                                transaction = transaction.copy(
                                        switchTransactionId = onoTransactionResult.switchTransactionId,
                                        state = when (chargeResult) {
                                            ChargeResult.CHARGE_DECLINED -> QRTransactionState.DECLINED
                                            ChargeResult.CHARGE_CANCELLED -> QRTransactionState.CANCELLED
                                            else -> QRTransactionState.FAILED
                                        },
                                        chargeResult = onoTransactionResult.chargeResult,
                                        transactionError = TransactionError(
                                                transaction.state,
                                                action.chargeResultError(
                                                        "Ono Returned a successful charge response with NULL masterpass info"
                                                )
                                        )
                                )
                        ),
                        actions = listOf(
                                QRTransactionActions.TransactionCompleted(
                                        "chargeResponseResponse:${onoTransactionResult.chargeResult}"
                                )
                        )
                )
            }
            else -> {
                // Built once and shared by the new state and the PresentQrCode command, so both
                // carry the same switchTransactionId and result.
                val updatedQRTransaction = transaction.copy(
                        switchTransactionId = onoTransactionResult.switchTransactionId,
                        onoTransactionResult = onoTransactionResult
                )
                // The actions come in order: the code is presented, the fetch task is ended, then
                // polling starts to learn whether the payer scanned and paid.
                return StateMachineResult(
                        newState = currentState.copy(transaction = updatedQRTransaction),
                        actions = listOf(
                                QRTransactionCommands.PresentQrCode(
                                        qrCode,
                                        updatedQRTransaction
                                ),
                                ActivityTimelineActions.TaskEnded(ActivityTaskName.FETCH_QR_CODE),
                                QRTransactionActions.PollTransaction(
                                        "Present the QR code to the scan-to-pay app holder"
                                )
                        )
                )
            }
        }
    }
}
