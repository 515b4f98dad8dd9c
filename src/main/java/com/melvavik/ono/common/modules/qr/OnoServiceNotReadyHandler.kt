/*
 * Reacts to the ono service reporting that it is not ready, but only while the QR transaction is
 * in GET_ONO_STATUS waiting for that answer. In that state it ends the status-check timeline task
 * and fails the transaction with the error details the action carries, returning the state
 * unchanged. In any other state the report is ignored with a reason.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.ono.OnoCommands
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.store.StateMachineResult

internal class OnoServiceNotReadyHandler(
    private val state: QRTransactionData,
    private val action: OnoCommands.ServiceNotReady,
) : (QRTransaction) -> StateMachineResult<QRTransactionData> {
    override fun invoke(qrTransaction: QRTransaction): StateMachineResult<QRTransactionData> {
        return when (qrTransaction.state) {
            // TaskEnded is listed before TransactionFailed, so the status task is closed ahead of
            // the failure in the returned actions.
            QRTransactionState.GET_ONO_STATUS ->
                StateMachineResult(
                    state = state,
                    actions = listOf(
                        ActivityTimelineActions.TaskEnded(
                            taskName = ActivityTaskName.GET_ONO_SERVICE_STATUS,
                        ),
                        QRTransactionActions.TransactionFailed(
                            errorDetails = action.errorDetails,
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
