/*
 * Dispatches a successful poll as PollTransactionResponse with the HTTP code. The DTO is converted
 * with a null client transaction id, unlike the lookup handlers, which pass one.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class PollChargeStatusResponseHandler(private val service: OnoApiService) :
    (Int, ApiTransactionResponseDTO) -> Unit {
    override fun invoke(code: Int, data: ApiTransactionResponseDTO) {
        service.dispatch(QRTransactionActions.PollTransactionResponse(data.toOnoTransactionResult(null), code))
    }
}
