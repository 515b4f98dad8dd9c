/*
 * Reports a failed update check as OnoActions.CheckForUpdatesFailed, using the service's error
 * details as the message and the error's HTTP code as the status.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.modules.ono.OnoActions

internal class CheckForUpdatesFailure(
    private val service: OnoApiService
) : (ApiError) -> Unit {

    override fun invoke(error: ApiError) {
        this.service.dispatch(
            OnoActions.CheckForUpdatesFailed(
                errorMessage = this.service.getErrorDetails(error),
                statusCode = error.code
            )
        )
    }
}
