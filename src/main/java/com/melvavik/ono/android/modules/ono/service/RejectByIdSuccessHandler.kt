/*
 * On a successful rejection by client id, dispatches a QR rejected-by-id action with the HTTP code
 * and the client transaction id; the response body itself is never read.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class RejectByIdSuccessHandler(
    private val service: OnoApiService,
    private val rejectionBody: OnoRejectByClientIdBody
) : Function2<Int, ApiResponseDTO, Unit> {
    override fun invoke(code: Int, response: ApiResponseDTO) =
        service.dispatch(
            QRTransactionActions.TransactionRejectedById(
                code,
                rejectionBody.clientTransactionId
            )
        )
}
