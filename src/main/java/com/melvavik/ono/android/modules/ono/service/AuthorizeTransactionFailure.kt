/*
 * Turns a failed authorization into an OnoActions.GetLastResponseByClientId dispatch that carries
 * the service's error details and the receipt flag. The server's transactionId is passed when the
 * error map has it; a null errorMap or a missing key yields null.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.modules.ono.OnoActions

internal class AuthorizeTransactionFailure(
    private val service: OnoApiService,
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val includeReceiptInfo: Boolean
) : (ApiError) -> Unit {

    override fun invoke(error: ApiError) {
        // On failure, fall back to looking up the last response for this client transaction id
        service.dispatch(
            OnoActions.GetLastResponseByClientId(
                clientTransactionId = this.chargeTransactionBody.clientTransactionId,
                errorDetails = this.service.getErrorDetails(error),
                includeReceiptInfo = this.includeReceiptInfo,
                maybeOnoTransactionId = error.errorMap?.get("transactionId")
            )
        )
    }
}
