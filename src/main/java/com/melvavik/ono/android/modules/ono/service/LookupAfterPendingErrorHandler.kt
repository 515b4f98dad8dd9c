/*
 * Reports a failed post-pending lookup as GetLastResponseByClientIdFailedAfterPending. The action
 * carries the client transaction id, the error details resolved by the service and the raw error
 * code.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.modules.ono.OnoActions

internal class LookupAfterPendingErrorHandler(
    private val service: OnoApiService,
    private val clientTransactionId: String
) : (ApiError) -> Unit {
    override fun invoke(error: ApiError) {
        service.dispatch(
            OnoActions.GetLastResponseByClientIdFailedAfterPending(
                clientTransactionId,
                service.getErrorDetails(
                    error
                ),
                error.code
            )
        )
    }
}
