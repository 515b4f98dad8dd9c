/*
 * Reacts to the ono service reporting that it is ready. While the QR transaction is in
 * GET_ONO_STATUS, it ends the status-check timeline task and asks for the charge with
 * ChargeTransaction. The transaction state is not changed here: progress happens only through the
 * returned actions. Reports arriving in any other state are ignored with a reason.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.ono.OnoCommands
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.store.StateMachineResult

internal class OnoServiceReadyHandler(
    private val state: QRTransactionData,
    private val action: OnoCommands.ServiceReady,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        return when (qrTransaction.state) {
            // Only GET_ONO_STATUS emits actions. Every other state, including those reached after
            // charging starts, falls to ignoreAction.
            QRTransactionState.GET_ONO_STATUS ->
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        ActivityTimelineActions.TaskEnded(
                            taskName = ActivityTaskName.GET_ONO_SERVICE_STATUS,
                        ),
                        QRTransactionActions.ChargeTransaction(
                            chargeReason = "Ono WebService is ready to process requests",
                        ),
                    ),
                )
            else ->
                QRTransactionStateMachine.ignoreAction(
                    state = state,
                    action = action,
                    reason = "qrTransaction state machine was not asking for ono service status",
                )
        }
    }
}
