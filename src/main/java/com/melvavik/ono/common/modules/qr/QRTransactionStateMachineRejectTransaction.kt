/*
 * Turns a RejectCurrentTransaction action into a rejection request for the current QR transaction.
 * An approved transaction is ignored. Otherwise the state moves to CANCELLING or REJECTING, or
 * stays as it is, and the reject retry counter is advanced. With both a switch transaction id and
 * masterpass payment info, the rejection targets the switch transaction; otherwise it falls back
 * to the client transaction id. Either way a timeline entry and a delayed command are emitted,
 * both chosen from the count before the increment.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StateMachineResult

internal class QRTransactionStateMachineRejectTransaction(private val currentState: QRTransactionData, private val action: QRTransactionActions.RejectCurrentTransaction) : Function1<QRTransaction, StateMachineResult<QRTransactionData>> {
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> {
        // Before the QR is shown the transaction is cancelled; completed ones keep their state
        val rejectedState = when {
            QRTransactionState.beforeShowingQrStates.contains(transaction.state) -> QRTransactionState.CANCELLING
            // Completed transactions keep their final state, so a rejection sent for them is
            // logged as fire-and-forget below.
            transaction.isCompleted -> transaction.state
            else -> QRTransactionState.REJECTING
        }
        return when {
            // Only APPROVED is ignored here; any other completed state still goes on to send a
            // rejection.
            transaction.state == QRTransactionState.APPROVED -> QRTransactionStateMachine.ignoreAction(currentState, action, "The transaction is already completed")
            // The switch id and the masterpass info must both be present for the switch-level
            // request. The non-null check also lets the masterpass info be read below without safe
            // calls.
            transaction.switchTransactionId != null && transaction.onoTransactionResult?.paymentInfo?.masterpassInfo != null -> {
                // The stored count is nextRejectRetryNo, while the timeline and delay use the old
                // rejectionApiCallCount. For example, on a first rejection a count of 0 begins the
                // FINALIZING task and passes 0 to toDelayMillis.
                StateMachineResult(currentState.copy(transaction = transaction.copy(
                        state = rejectedState,
                        rejectionApiCallCount = transaction.nextRejectRetryNo)),
                        listOf(
                                rejectionTimelineTaskOrEvent(transaction = transaction, byClientId = false, rejectionApiCallCount = transaction.rejectionApiCallCount),
                                QRTransactionCommands.RejectQrTransaction(
                                        clientTransactionId = transaction.clientTransactionId,
                                        switchTransactionId = transaction.switchTransactionId,
                                        sdkUniqueId = transaction.sdkTransactionId,
                                        qrPaymentInfo = transaction.onoTransactionResult.paymentInfo.masterpassInfo.toFinalizationInfo(),
                                        rejectReason = action.rejectReason,
                                        sendAfterDelayMillis = QRTransactionStateMachine.toDelayMillis(transaction.rejectionApiCallCount))
                        ))
            }
            else -> StateMachineResult(currentState.copy(transaction = transaction.copy(state = rejectedState, rejectionApiCallCount = transaction.nextRejectRetryNo)),
                    listOf(
                            rejectionTimelineTaskOrEvent(transaction = transaction, byClientId = true, rejectionApiCallCount = transaction.rejectionApiCallCount),
                            QRTransactionCommands.RejectQrTransactionByClientId(
                                    clientTransactionId = transaction.clientTransactionId,
                                    sdkUniqueId = transaction.sdkTransactionId,
                                    rejectReason = action.rejectReason,
                                    sendAfterDelayMillis = QRTransactionStateMachine.toDelayMillis(transaction.rejectionApiCallCount))
                    ))
        }
    }

    // Picks the timeline entry for a rejection: fire-and-forget, retry, or the start of finalizing
    private fun rejectionTimelineTaskOrEvent(transaction: QRTransaction, byClientId: Boolean, rejectionApiCallCount: Int): Action.LoggedOnDebugOnlyContentOmitted {
        // Completion is checked before the retry count, so a completed transaction logs
        // fire-and-forget whatever its count.
        return when {
            transaction.isCompleted -> when (byClientId) {
                true -> QRTransactionStateMachine.timelineEventAction(eventName = ActivityEventName.REJECT_CHARGE_BY_CID_FIRE_AND_FORGET, maybeDescription = transaction.userDescription(), eventColor = "red")
                else -> QRTransactionStateMachine.timelineEventAction(eventName = ActivityEventName.REJECT_CHARGE_FIRE_AND_FORGET, maybeDescription = transaction.userDescription(), eventColor = "red")
            }
            // A positive count means this transaction has already gone through this rejection
            // path. The new request is therefore logged as a retry instead of starting the
            // FINALIZING task again.
            rejectionApiCallCount > 0 -> when (byClientId) {
                true -> QRTransactionStateMachine.timelineEventAction(eventName = ActivityEventName.REJECT_CHARGE_BY_CID_RETRY, maybeDescription = transaction.userDescription(), eventColor = "yellow")
                else -> QRTransactionStateMachine.timelineEventAction(eventName = ActivityEventName.REJECT_CHARGE_RETRY, maybeDescription = transaction.userDescription(), eventColor = "yellow")
            }
            else -> ActivityTimelineActions.TaskBegan(ActivityTaskName.FINALIZING)
        }
    }

}
