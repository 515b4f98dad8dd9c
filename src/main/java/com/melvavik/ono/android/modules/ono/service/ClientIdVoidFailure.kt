/*
 * Turns a failed void-by-client-id request into a BackgroundVoidByClientIdResult action sent
 * through the service. The action carries the id, body and attempt given at construction, plus the
 * error's code and the service's error details.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.modules.ono.OnoActions

internal class ClientIdVoidFailure(
    private val service: OnoApiService,
    private val clientTransactionId: String,
    private val voidBody: OnoRejectByClientIdBody,
    private val attempt: Int
) : (ApiError) -> Unit {

    override fun invoke(error: ApiError) {
        service.dispatch(
            OnoActions.BackgroundVoidByClientIdResult(
                clientTransactionId,
                voidBody,
                attempt,
                error.code,
                service.getErrorDetails(error)
            )
        )
    }
}
