/*
 * Rejects a transaction identified by both its client and server ids using a finalization body,
 * and hands the reply to the reject-transaction success or failure handler, which dispatch QR
 * actions.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody

internal class RejectTransactionCall(
    private val apiInterface: OnoApiInterface,
    private val rejectionFinalizationBody: OnoFinalizationBody,
    private val service: OnoApiService
) : Function0<Unit> {
    override fun invoke() {
        // The second argument is the server transactionId from the body, unlike the by-id
        // rejection, which repeats the client id there.
        apiInterface.rejectTransaction(
            rejectionFinalizationBody.clientTransactionId,
            rejectionFinalizationBody.transactionId,
            rejectionFinalizationBody
        ).call(
            RejectTransactionSuccessHandler(service, rejectionFinalizationBody),
            RejectTransactionFailureHandler(service, rejectionFinalizationBody)
        )
    }
}
