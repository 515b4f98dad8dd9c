/*
 * Converts a lookup reply into an AuthorizationResponse action and dispatches it, passing the
 * attempt number and the receipt flag through unchanged along with the HTTP code.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.modules.ono.OnoActions

internal class RetryAuthorizationSuccessHandler(
    private val service: OnoApiService,
    private val clientTransactionId: String,
    private val attempt: Int,
    private val includeReceiptInfo: Boolean
) : Function2<Int, ApiTransactionResponseDTO, Unit> {
    /**
     * Unlike the refund success handler, only the client id is given to toOnoTransactionResult,
     * with no status string.
     */
    override fun invoke(code: Int, data: ApiTransactionResponseDTO) =
        service.dispatch(
            OnoActions.AuthorizationResponse(
                data.toOnoTransactionResult(clientTransactionId),
                attempt,
                includeReceiptInfo,
                code
            )
        )
}
