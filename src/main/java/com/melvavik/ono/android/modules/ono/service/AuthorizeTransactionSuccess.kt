/*
 * Converts a successful authorization response into an OnoTransactionResult keyed by the request's
 * client transaction id. It dispatches that result as OnoActions.AuthorizationResponse along with
 * the receipt flag and the HTTP status.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.modules.ono.OnoActions

internal class AuthorizeTransactionSuccess(
    private val service: OnoApiService,
    private val chargeTransactionBody: OnoChargeTransactionBody,
    private val includeReceiptInfo: Boolean
) : (Int, ApiTransactionResponseDTO) -> Unit {

    override fun invoke(status: Int, data: ApiTransactionResponseDTO) {
        // The arguments are positional, so their order must match the AuthorizationResponse
        // constructor.
        this.service.dispatch(
            OnoActions.AuthorizationResponse(
                    data.toOnoTransactionResult(this.chargeTransactionBody.clientTransactionId),
                    0,
                    this.includeReceiptInfo,
                    status
            )
        )
    }
}
