/*
 * When a last-response lookup by client id fails, dispatches a lookup-failed action carrying the
 * id, the error details, the error code and the attempt number, so the receiver knows which
 * attempt failed.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.modules.ono.OnoActions

internal class RetryAuthorizationFailureHandler(
    private val service: OnoApiService,
    private val clientTransactionId: String,
    private val attempt: Int
) : Function1<ApiError, Unit> {
    override fun invoke(error: ApiError) =
        service.dispatch(
            OnoActions.GetLastResponseByClientIdFailed(
                clientTransactionId,
                service.getErrorDetails(error),
                error.code,
                attempt
            )
        )
}
