/*
 * Sends a void request keyed by client transaction id with the given body. Success is routed to
 * ClientIdVoidSuccess and failure to ClientIdVoidFailure, and both end in
 * BackgroundVoidByClientIdResult carrying the same attempt number.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody

/** An implementation for [OnoApiService.silentVoidTransactionByClientId] */
internal class SilentVoidByClientIdCall(
    private val clientTransactionId: String,
    private val voidBody: OnoRejectByClientIdBody,
    private val service: OnoApiService,
    private val attempt: Int
) : (OnoApiInterface) -> Unit {
    override fun invoke(api: OnoApiInterface) {
        // The client id fills both id parameters of the endpoint.
        api.voidTransactionWithClientId(clientTransactionId, clientTransactionId, voidBody).call(
            ClientIdVoidSuccess(service, clientTransactionId, voidBody, attempt),
            ClientIdVoidFailure(service, clientTransactionId, voidBody, attempt)
        )
    }

}
