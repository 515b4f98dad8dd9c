/*
 * Runs a lookup of the last transaction response by client transaction id. LookupAfterPendingTimer
 * schedules it as its delayed task. Success goes to LookupAfterPendingResponseHandler and failure
 * goes to LookupAfterPendingErrorHandler.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call

internal class LookupAfterPendingCall(
    private val api: OnoApiInterface,
    private val clientTransactionId: String,
    private val includeReceiptInfo: Boolean,
    private val service: OnoApiService,
    private val attempt: Int
) : () -> Unit {
    override fun invoke() {
        // The client transaction id fills both id arguments of the endpoint. The attempt number
        // goes to the response handler so it reaches the AuthorizationResponse, and a list naming
        // transactionId is passed to call as a fourth argument.
        call(
            api.getLastTransactionResponseByClientTransactionId(
                clientTransactionId,
                clientTransactionId,
                includeReceiptInfo
            ),
            LookupAfterPendingResponseHandler(
                service,
                clientTransactionId,
                attempt,
                includeReceiptInfo
            ),
            LookupAfterPendingErrorHandler(service, clientTransactionId),
            listOf("transactionId")
        )
    }
}
