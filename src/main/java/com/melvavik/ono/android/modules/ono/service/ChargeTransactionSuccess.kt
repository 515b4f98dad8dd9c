/*
 * Maps a successful charge response to an OnoTransactionResult tagged with the request's client
 * transaction id. It dispatches that result with the HTTP status as
 * QRTransactionActions.ChargeTransactionResponse. Unlike ChargeTransactionFailure, it takes no
 * receipt flag.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.modules.qr.QRTransactionActions

internal class ChargeTransactionSuccess(
    private val service: OnoApiService,
    private val chargeTransactionBody: OnoChargeTransactionBody
) : (Int, ApiTransactionResponseDTO) -> Unit {

    override fun invoke(status: Int, data: ApiTransactionResponseDTO) {
        this.service.dispatch(
            QRTransactionActions.ChargeTransactionResponse(
                data.toOnoTransactionResult(
                    requestClientTransactionId = this.chargeTransactionBody.clientTransactionId
                ),
                status
            )
        )
    }
}
