/*
 * Reports a successful void-by-client-id request by dispatching BackgroundVoidByClientIdResult
 * with the stored id, body and attempt and the returned status code. The response body is never
 * read, and no error details are passed.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.modules.ono.OnoActions

internal class ClientIdVoidSuccess(
    private val service: OnoApiService,
    private val clientTransactionId: String,
    private val voidBody: OnoRejectByClientIdBody,
    private val attempt: Int
) : (Int, ApiResponseDTO) -> Unit {

    override fun invoke(code: Int, response: ApiResponseDTO) {
        service.dispatch(
            OnoActions.BackgroundVoidByClientIdResult(clientTransactionId, voidBody, attempt, code)
        )
    }

}
