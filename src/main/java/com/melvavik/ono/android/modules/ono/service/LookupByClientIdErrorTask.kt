/*
 * A task that turns the stored API error into ErrorDetails through the service and passes them to
 * onError.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails

internal class LookupByClientIdErrorTask(
    private val onError: (ErrorDetails) -> Unit,
    private val service: OnoApiService,
    private val error: ApiError
) : () -> Unit {
    override fun invoke() {
        onError(service.getErrorDetails(error))
    }
}
