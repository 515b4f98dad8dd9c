/*
 * The incoming ApiError's code and details are not forwarded, so handlers downstream see the same
 * dispatched failure whatever the server returned.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.transaction.models.Http

// Any device login failure is reported as an unauthorized token fetch
internal class DeviceLoginFailure(
    private val service: OnoApiService
) : (ApiError) -> Unit {

    override fun invoke(error: ApiError) {
        this.service.dispatch(
            OnoActions.FetchOnoAuthenticationTokenFailed(
                onoMerchantId = "",
                errorDetails = Http.Unauthorized()
            )
        )
    }
}
