/*
 * When a signature upload fails, dispatches SubmitSignatureFailed with the transaction id and the
 * original signature body. Note the argument order: the error details come before the code, the
 * reverse of the void actions.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.modules.ono.OnoActions

internal class SignatureSubmitFailure(
    private val service: OnoApiService,
    private val transactionId: String,
    private val signatureBody: OnoSignatureBody
) : (ApiError) -> Unit {
    override fun invoke(error: ApiError) {
        service.dispatch(
            OnoActions.SubmitSignatureFailed(
                transactionId,
                signatureBody,
                service.getErrorDetails(error),
                error.code
            )
        )
    }

}
