/*
 * Reports a failed charge as QRTransactionActions.ChargeTransactionFailed, carrying the error's
 * HTTP code, the service's error details, the client transaction id and the receipt flag. Unlike
 * the authorization path, it does not look up a previous response. The server's transactionId
 * comes from errorMap and is null when the map or the key is absent.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class ChargeTransactionFailure(
    private val service: OnoApiService,
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val includeReceiptInfo: Boolean
) : (ApiError) -> Unit {

    override fun invoke(error: ApiError) {
        this.service.dispatch(
            QRTransactionActions.ChargeTransactionFailed(
                httpStatusCode = error.code,
                errorDetails = this.service.getErrorDetails(error),
                maybeOnoTransactionId = error.errorMap?.get("transactionId"),
                clientTransactionId = this.chargeTransactionBody.clientTransactionId,
                includeReceiptInfo = this.includeReceiptInfo
            )
        )
    }
}
