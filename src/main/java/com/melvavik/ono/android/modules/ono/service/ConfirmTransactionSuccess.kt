/*
 * Reports a successful confirmation as QRTransactionActions.TransactionConfirmed with the HTTP
 * status. The switch transaction id comes from the finalization body held since construction, not
 * from the response.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class ConfirmTransactionSuccess(
    private val service: OnoApiService,
    private val confirmationFinalizationBody: OnoFinalizationBody
) : (Int, ApiResponseDTO) -> Unit {

    override fun invoke(status: Int, response: ApiResponseDTO) {
        this.service.dispatch(
            QRTransactionActions.TransactionConfirmed(
                httpStatusCode = status,
                switchTransactionId = this.confirmationFinalizationBody.transactionId
            )
        )
    }
}
