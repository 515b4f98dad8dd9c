/*
 * Receives a failed client-id lookup and does not call onError directly. It hands the reporting to
 * dispatchOnMain as a LookupByClientIdErrorTask.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails

internal class LookupByClientIdErrorHandler(
    private val onError: (ErrorDetails) -> Unit,
    private val service: OnoApiService
) : (ApiError) -> Unit {
    override fun invoke(error: ApiError) {
        dispatchOnMain(LookupByClientIdErrorTask(onError, service, error))
    }
}
