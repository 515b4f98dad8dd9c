/*
 * Reports a failed RKI server request by dispatching an action that holds the terminal, the
 * original request map, the service's error details, the request id, the attempt number and the
 * error code, so the failure carries all the data of the request that failed.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.terminal.models.Terminal

internal class RkiRequestFailureHandler(
    private val service: OnoApiService,
    private val terminal: Terminal,
    private val rkiRequestMap: SensitiveMap,
    private val requestId: Int,
    private val attempt: Int
) : Function1<ApiError, Unit> {
    override fun invoke(error: ApiError) =
      service.dispatch(
        OnoActions.RkiServerRequestFailed(
          terminal,
          rkiRequestMap,
          service.getErrorDetails(error),
          requestId,
          attempt,
          error.code
        )
      )
}
