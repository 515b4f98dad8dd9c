/*
 * Sends the confirmation that finalizes a QR transaction once its state allows it. Completed
 * transactions are ignored. In a confirmable state, both the switchTransactionId and the
 * masterpass info from the charge response must be present, or TransactionFailed is emitted with
 * UnableToConfirm. When both exist, the state becomes CONFIRMING and the confirmation call count
 * advances. A ConfirmQrTransaction command is then built from the stored ids and payment info.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult

internal class ConfirmTransactionReducer(
        private val currentState: QRTransactionData,
        private val action: QRTransactionActions.ConfirmCurrentTransaction
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {

    /**
     * Every branch that is not ignored picks its timeline action from confirmationApiCallCount
     * before any increment. A count of 0 gives TaskBegan(FINALIZING), and any other count gives a
     * CHARGE_CONFIRMATION_RETRY event with the transaction's description. So a failure after
     * earlier attempts is logged as a retry.
     */
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> = when {
        transaction.isCompleted -> QRTransactionStateMachine.ignoreAction(
                currentState,
                action,
                "The transaction is already completed"
        )
        // Confirmability is tested before the field checks, so a state outside canConfirmStates is
        // reported as NotInExpectedState even when the ids are also missing. The confirmation
        // delay uses the old count, so the first attempt passes 0 to toDelayMillis.
        QRTransactionState.canConfirm(transaction.state) -> when {
            // The null checks in this branch and the next are what let the final branch use
            // switchTransactionId and paymentInfo.masterpassInfo as non-null. Both failure
            // branches leave the state unchanged.
            transaction.switchTransactionId == null -> StateMachineResult(
                    currentState,
                    listOf(
                            if (transaction.confirmationApiCallCount == 0) ActivityTimelineActions.TaskBegan(
                                    ActivityTaskName.FINALIZING
                            )
                            else QRTransactionStateMachine.timelineEventAction(
                                    ActivityEventName.CHARGE_CONFIRMATION_RETRY,
                                    transaction.userDescription()
                            ),
                            QRTransactionActions.TransactionFailed(TransactionErrorDetails.UnableToConfirm("The SwitchTransactionId is NULL"))
                    )
            )

            // A null onoTransactionResult, paymentInfo or masterpassInfo all land here. Without
            // the masterpass info there is nothing to turn into finalization info.
            transaction.onoTransactionResult?.paymentInfo?.masterpassInfo == null -> StateMachineResult(
                    currentState,
                    listOf(
                            if (transaction.confirmationApiCallCount == 0) ActivityTimelineActions.TaskBegan(
                                    ActivityTaskName.FINALIZING
                            )
                            else QRTransactionStateMachine.timelineEventAction(
                                    ActivityEventName.CHARGE_CONFIRMATION_RETRY,
                                    transaction.userDescription()
                            ),
                            QRTransactionActions.TransactionFailed(TransactionErrorDetails.UnableToConfirm("The PaymentInfo is NULL"))
                    )
            )

            else -> StateMachineResult(
                    newState = currentState.copy(
                            transaction = transaction.copy(
                                    state = QRTransactionState.CONFIRMING,
                                    confirmationApiCallCount = transaction.nextConfirmationRetryNo
                            )
                    ),
                    actions = listOf(
                            if (transaction.confirmationApiCallCount == 0) ActivityTimelineActions.TaskBegan(
                                    ActivityTaskName.FINALIZING
                            )
                            else QRTransactionStateMachine.timelineEventAction(
                                    ActivityEventName.CHARGE_CONFIRMATION_RETRY,
                                    transaction.userDescription()
                            ),
                            QRTransactionCommands.ConfirmQrTransaction(
                                    clientTransactionId = transaction.clientTransactionId,
                                    switchTransactionId = transaction.switchTransactionId,
                                    sdkUniqueId = transaction.sdkTransactionId,
                                    qrPaymentInfo = transaction.onoTransactionResult.paymentInfo.masterpassInfo.toFinalizationInfo(),
                                    sendAfterDelayMillis = QRTransactionStateMachine.toDelayMillis(transaction.confirmationApiCallCount)
                            )
                    )
            )
        }
        else -> StateMachineResult(
                newState = currentState,
                actions = listOf(
                        if (transaction.confirmationApiCallCount == 0) ActivityTimelineActions.TaskBegan(
                                ActivityTaskName.FINALIZING
                        )
                        else QRTransactionStateMachine.timelineEventAction(
                                ActivityEventName.CHARGE_CONFIRMATION_RETRY,
                                transaction.userDescription()
                        ),
                        QRTransactionActions.TransactionFailed(
                                TransactionErrorDetails.NotInExpectedState(
                                        transaction.state,
                                        QRTransactionState.canConfirmStates,
                                        action
                                )
                        )
                )
        )
    }
}
