/*
 * Polls the status of a QR charge once by fetching the last transaction response for the client
 * and switch transaction ids. The outcome is dispatched through PollChargeStatusResponseHandler or
 * PollChargeStatusErrorHandler.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call

internal class PollChargeStatusCall(
    private val api: OnoApiInterface,
    private val clientTransactionId: String,
    private val switchTransactionId: String,
    private val includeReceiptInfo: Boolean,
    private val service: OnoApiService
) : () -> Unit {
    override fun invoke() {
        call(
            api.getLastTransactionResponse(clientTransactionId, switchTransactionId, includeReceiptInfo),
            PollChargeStatusResponseHandler(service),
            PollChargeStatusErrorHandler(service, switchTransactionId, includeReceiptInfo)
        )
    }
}
