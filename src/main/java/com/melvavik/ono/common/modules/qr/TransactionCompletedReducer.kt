/*
 * Finishes a QR transaction once it has reached a completed state. For a completed transaction,
 * the state's transaction is cleared, and commands end the running timeline tasks, request debug
 * data, report completion and upload logs under the client transaction ID. For an unfinished one,
 * the state is left unchanged, a red wrong-state timeline event is recorded and a
 * TransactionFailed action is emitted that names the current state, the completed states and this
 * action as its cause.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.modules.logging.LoggingCommands
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult

internal class TransactionCompletedReducer(
    private val state: QRTransactionData,
    private val action: QRTransactionActions.TransactionCompleted
) : Function1<QRTransaction, StateMachineResult<QRTransactionData>> {
    override fun invoke(transaction: QRTransaction): StateMachineResult<QRTransactionData> =
        if (transaction.isCompleted) {
            // Clearing the transaction to null lets StartQRTransactionReducer accept a new start,
            // because its in-flight check only rejects a non-null, unfinished transaction. The
            // finished transaction stays in the commands, so its data outlives the cleared state,
            // and the log level is derived from its final state.
            StateMachineResult(
                state = state.copy(
                    transaction = null
                ),
                actions = listOf(
                    ActivityTimelineActions.EndAllRunningTasks(),
                    ActivityTimelineActions.GetCompletedTransactionDebugData(
                        transaction = transaction
                    ),
                    QRTransactionCommands.TransactionCompleted(transaction),
                    LoggingCommands.UploadLogs(
                        logUUID = transaction.clientTransactionId,
                        logLevel = LogLevel.logLevelForTransactionState(transaction.state)
                    )
                )
            )
        } else {
            // For example, a TransactionCompleted that arrives while the transaction is in
            // POLLING_STATUS yields NotInExpectedState(POLLING_STATUS, completedStates, this
            // action) and does not clear anything.
            StateMachineResult(
                state = state,
                actions = listOf(
                    ActivityTimelineActions.EventOccurred(
                        event = ActivityEvent(
                            title = ActivityEventName.TRANSACTION_IN_WRONG_STATE,
                            description = "Transaction is NOT in a completed state when TransactionCompleted action was dispatched",
                            color = "red"
                        )
                    ),
                    QRTransactionActions.TransactionFailed(
                        errorDetails = TransactionErrorDetails.NotInExpectedState(
                            currentState = transaction.state,
                            expectedStates = QRTransactionState.completedStates,
                            causeAction = action
                        )
                    )
                )
            )
        }
}
