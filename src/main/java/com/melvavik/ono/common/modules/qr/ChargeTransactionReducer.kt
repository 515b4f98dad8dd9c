/*
 * Starts or retries the charge request that fetches the QR code. In a state that allows fetching,
 * the transaction moves to FETCHING and its charge call count becomes nextChargeRetryNo. A delayed
 * ChargeTransaction command is then sent. In any other state, the state is kept and
 * TransactionFailed reports the actual state against canFetchQrStates. Both branches log to the
 * timeline first: TaskBegan for a count of 0, a retry event otherwise.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult
import kotlin.math.min

internal class ChargeTransactionReducer(
        private val currentState: QRTransactionData,
        private val action: QRTransactionActions.ChargeTransaction,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {

    /**
     * The timeline choice uses the count before it is advanced. Retries requested by
     * ChargeRequestFailedReducer therefore show as retry events, not as a new task.
     */
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> = when {
        // The command receives the transaction as it was before the copy, and the delay uses that
        // old count. The delay in seconds is min(count, CHARGE_DELAY_SECONDS), which toDelayMillis
        // converts. A count of 0 passes 0, so the first request goes without waiting. A count of 2
        // passes 2 whenever the cap is at least 2.
        QRTransactionState.canFetchQr(transaction.state) -> StateMachineResult(
                newState = currentState.copy(
                        transaction = transaction.copy(
                                state = QRTransactionState.FETCHING,
                                chargeApiCallCount = transaction.nextChargeRetryNo
                        )
                ),
                actions = listOf(
                        if (transaction.chargeApiCallCount == 0) ActivityTimelineActions.TaskBegan(ActivityTaskName.FETCH_QR_CODE)
                        else QRTransactionStateMachine.timelineEventAction(
                                ActivityEventName.CHARGE_TRANSACTION_RETRY,
                                transaction.userDescription()
                        ),
                        QRTransactionCommands.ChargeTransaction(
                                transaction = transaction,
                                // The delay grows with each attempt, capped at CHARGE_DELAY_SECONDS
                                sendAfterDelayMillis = QRTransactionStateMachine.toDelayMillis(
                                        min(
                                                transaction.chargeApiCallCount,
                                                QRTransactionStateMachine.CHARGE_DELAY_SECONDS
                                        )
                                ),
                                includeReceiptInfo = true
                        )
                )
        )

        else -> StateMachineResult(
                newState = currentState,
                actions = listOf(
                        if (transaction.chargeApiCallCount == 0) ActivityTimelineActions.TaskBegan(ActivityTaskName.FETCH_QR_CODE)
                        else QRTransactionStateMachine.timelineEventAction(
                                ActivityEventName.CHARGE_TRANSACTION_RETRY,
                                transaction.userDescription()
                        ),
                        QRTransactionActions.TransactionFailed(
                                TransactionErrorDetails.NotInExpectedState(
                                        transaction.state,
                                        QRTransactionState.canFetchQrStates,
                                        action
                                )
                        )
                )
        )
    }
}
