/*
 * On a successful signature upload, dispatches SignatureSubmittedSuccessfully with only the
 * transaction id. The status code and response body are unused.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.ApiResponseDTO
import com.melvavik.ono.common.modules.ono.OnoActions

internal class SignatureSubmitSuccess(
    private val service: OnoApiService,
    private val transactionId: String
) : (Int, ApiResponseDTO) -> Unit {
    override fun invoke(code: Int, response: ApiResponseDTO) {
        service.dispatch(OnoActions.SignatureSubmittedSuccessfully(transactionId))
    }
}
