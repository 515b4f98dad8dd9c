/*
 * Reports a failed confirmation as QRTransactionActions.TransactionConfirmationFailed with the
 * HTTP code, the service's error details and the switch transaction id from the finalization body.
 * The switch transaction id lets the failure be tied back to the transaction being confirmed.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class ConfirmTransactionFailure(
    private val service: OnoApiService,
    private val confirmationFinalizationBody: OnoFinalizationBody
) : (ApiError) -> Unit {

    override fun invoke(error: ApiError) {
        this.service.dispatch(
            QRTransactionActions.TransactionConfirmationFailed(
                httpStatusCode = error.code,
                errorDetails = this.service.getErrorDetails(error),
                switchTransactionId = this.confirmationFinalizationBody.transactionId
            )
        )
    }
}
