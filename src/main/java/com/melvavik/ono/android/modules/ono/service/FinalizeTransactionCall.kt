/*
 * Sends a confirm or reject request for one transaction and starts a timeout alongside it. When
 * invoked with an API interface, it first schedules a FinalizeTransactionTimeout. It then hands
 * the request to call, together with a response handler that dispatches FinalizationResponse and
 * an error handler that dispatches FinalizationFailed.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState

internal class FinalizeTransactionCall(
    private val timeoutSeconds: Int,
    private val finalizeState: FinalizeState,
    private val finalizationBody: OnoFinalizationBody,
    private val transactionId: String,
    private val service: OnoApiService,
    private val transactionState: TransactionState
) : (OnoApiInterface) -> Unit {
    override fun invoke(api: OnoApiInterface) {
        OnoSDK.timerFactory().startTimer(
            timeoutSeconds * 1000.toLong(),
            FinalizeTransactionTimeout(service, transactionId, transactionState, finalizeState, finalizationBody)
        )
        // Only CONFIRM picks the confirm endpoint, and every other FinalizeState rejects. Both
        // endpoints get the client transaction id, the transaction id and the same body.
        call(
            if (finalizeState == FinalizeState.CONFIRM) {
                api.confirmTransaction(finalizationBody.clientTransactionId, transactionId, finalizationBody)
            } else {
                api.rejectTransaction(finalizationBody.clientTransactionId, transactionId, finalizationBody)
            },
            FinalizeTransactionResponseHandler(
                service,
                transactionState,
                transactionId
            ),
            FinalizeTransactionErrorHandler(
                service,
                transactionId,
                finalizeState,
                finalizationBody
            )
        )
    }
}
