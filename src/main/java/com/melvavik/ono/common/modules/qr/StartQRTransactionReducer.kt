/*
 * Turns a request to start a QR transaction into either a rejection or a new transaction. If the
 * state holds a transaction that is not completed, the state comes back unchanged with a tracking
 * event and a start-failed command that carries the blocking transaction. Otherwise a fresh
 * transaction in GET_ONO_STATUS goes into the state, and the actions to begin the timeline tasks
 * and to request the service status follow.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.qr.models.QRTransaction
import com.melvavik.ono.common.modules.segment.Events
import com.melvavik.ono.common.modules.segment.SegmentCommands
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityTaskName
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.StateMachineResult

/**
 * Amount, client UUID and currency arrive as invoke arguments, while initiatedBy and metadata are
 * read from the action passed to the constructor.
 */
internal class StartQRTransactionReducer(
    private val state: QRTransactionData,
    private val action: QRTransactionActions.StartTransaction
) : Function3<Long, String, OnoCurrency, StateMachineResult<QRTransactionData>> {
    override fun invoke(
        amountInCents: Long,
        clientTransactionUUID: String,
        currency: OnoCurrency
    ): StateMachineResult<QRTransactionData> {
        val transaction = state.transaction
        // A transaction that is still in flight blocks starting a new one
        if (transaction != null && !transaction.isCompleted) {
            // The existing transaction is kept as it is, and its identifiers map supplies the
            // properties of the tracking event.
            return StateMachineResult(
                state = state,
                actions = listOf(
                    SegmentCommands.TrackEvent(
                        Events.TRANSACTION_START_FAILED_TRANSACTION_INFLIGHT,
                        transaction.identifiersMap()
                    ),
                    QRTransactionCommands.TransactionStartFailed(TransactionErrorDetails.TransactionInflight(transaction))
                )
            )
        }

        // GET_ONO_STATUS is in both canFetchQrStates and abortableStates, so the next step may
        // either fetch the QR or abort.
        val newTransaction = QRTransaction(
            clientTransactionId = clientTransactionUUID,
            amountInCents = amountInCents,
            currency = currency,
            initiatedBy = action.initiatedBy,
            state = QRTransactionState.GET_ONO_STATUS,
            metadata = action.metadata
        )

        // The TRANSACTION task begins before GET_ONO_SERVICE_STATUS, and the status request is
        // listed last.
        return StateMachineResult(
            state = state.copy(newTransaction),
            actions = listOf(
                ActivityTimelineActions.TaskBegan(ActivityTaskName.TRANSACTION),
                ActivityTimelineActions.TaskBegan(ActivityTaskName.GET_ONO_SERVICE_STATUS),
                OnoActions.GetServiceStatus()
            )
        )
    }
}
