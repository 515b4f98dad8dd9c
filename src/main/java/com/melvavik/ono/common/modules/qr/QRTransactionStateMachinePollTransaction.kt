/*
 * Reacts to a PollTransaction action by deciding whether another charge-status poll may be sent
 * for the current QR transaction. A timeline log action is built first and goes out with every
 * outcome except the ignore. A completed transaction is ignored. A poll-capable state without a
 * switch transaction id fails, and any other state fails as unexpected. Otherwise the transaction
 * moves to POLLING_STATUS, its poll count is raised, and a delayed PollChargeStatus command is
 * emitted.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachineResult

internal class QRTransactionStateMachinePollTransaction(private val currentState: QRTransactionData, private val action: QRTransactionActions.PollTransaction) : Function1<QRTransaction, StateMachineResult<QRTransactionData>> {
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> {
        // First poll opens the timeline task; later polls are logged as events
        val logAction: Action.LoggedOnDebugOnlyContentOmitted = when {
            // Example: pollingApiCallCount 0 begins the task. Count 3 with fail count 0 logs a
            // green event. Count 3 with fail count 2 falls through to the yellow retry event.
            transaction.pollingApiCallCount == 0 -> ActivityTimelineActions.TaskBegan(ActivityTaskName.POLLING_CHARGE_RESULT)
            transaction.pollingApiCallFailCount == 0 -> QRTransactionStateMachine.timelineEventAction(ActivityEventName.CHARGE_STATUS_POLLING, "Polling for the charge status again", "green")
            else -> QRTransactionStateMachine.timelineEventAction(ActivityEventName.CHARGE_STATUS_POLLING_RETRY, transaction.userDescription(), "yellow")
        }
        return when {
            // Completion wins over every other check, and the log action built above is not
            // emitted in this branch.
            transaction.isCompleted -> QRTransactionStateMachine.ignoreAction(currentState, action, "The transaction is already completed")
            // A missing switch transaction id fails the transaction without changing its state,
            // because the poll command needs that id.
            QRTransactionState.canPollStatus(transaction.state) -> if (transaction.switchTransactionId == null) {
                StateMachineResult(currentState,
                        listOf(logAction,
                                QRTransactionActions.TransactionFailed(TransactionErrorDetails.TransactionInfoMissing("The SwitchTransactionId is NULL"))))
            } else {
                // Raising pollingApiCallCount makes the next poll log an event rather than begin
                // the task again. The delay depends only on the failure count, so a poll that
                // follows a pending response, which resets that count, passes 0.
                StateMachineResult(currentState.copy(transaction = transaction.copy(state = QRTransactionState.POLLING_STATUS, pollingApiCallCount = transaction.pollingApiCallCount + 1)),
                        listOf(logAction,
                                QRTransactionCommands.PollChargeStatus(
                                        clientTransactionId = transaction.clientTransactionId,
                                        switchTransactionId = transaction.switchTransactionId,
                                        sendAfterDelayMillis = QRTransactionStateMachine.toDelayMillis(transaction.pollingApiCallFailCount),
                                        true)
                        ))
            }
            else -> StateMachineResult(currentState,
                    listOf(logAction,
                            QRTransactionActions.TransactionFailed(TransactionErrorDetails.NotInExpectedState(transaction.state, QRTransactionState.canPollStatusStates, action))))
        }
    }

}
