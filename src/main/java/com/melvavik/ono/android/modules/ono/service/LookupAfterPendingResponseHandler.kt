/*
 * Feeds a successful post-pending lookup back into the authorization flow as an
 * AuthorizationResponse action.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiTransactionResponseDTO
import com.melvavik.ono.common.modules.ono.OnoActions

internal class LookupAfterPendingResponseHandler(
    private val service: OnoApiService,
    private val clientTransactionId: String,
    private val attempt: Int,
    private val includeReceiptInfo: Boolean
) : (Int, ApiTransactionResponseDTO) -> Unit {
    override fun invoke(code: Int, data: ApiTransactionResponseDTO) {
        // The DTO is converted using the client transaction id. The attempt count, receipt flag
        // and HTTP code are passed on unchanged beside it.
        service.dispatch(
            OnoActions.AuthorizationResponse(
                data.toOnoTransactionResult(clientTransactionId),
                attempt,
                includeReceiptInfo,
                code
            )
        )
    }
}
