/*
 * Rejects a transaction known by its client transaction id, then dispatches a rejected-by-id or a
 * rejection-failed action through the service, depending on the reply.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody

internal class RejectByIdCall(
    private val apiInterface: OnoApiInterface,
    private val rejectionBody: OnoRejectByClientIdBody,
    private val service: OnoApiService
) : Function0<Unit> {
    override fun invoke() {
        // The client id fills both of the first two arguments, where RejectTransactionCall passes
        // the server transactionId second.
        apiInterface.rejectTransactionWithClientId(
            rejectionBody.clientTransactionId,
            rejectionBody.clientTransactionId,
            rejectionBody
        ).call(
            RejectByIdSuccessHandler(service, rejectionBody),
            RejectByIdFailureHandler(service, rejectionBody)
        )
    }
}
