/*
 * Once an RKI request succeeds, dispatches the server's reply map with the terminal, request id
 * and HTTP code; unlike the failure path, no attempt number is carried.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.terminal.models.Terminal

internal class RkiRequestSuccessHandler(
    private val service: OnoApiService,
    private val terminal: Terminal,
    private val requestId: Int
) : Function2<Int, SensitiveMap, Unit> {
    override fun invoke(code: Int, data: SensitiveMap) =
      service.dispatch(OnoActions.RkiServerResponse(terminal, data, requestId, code))
}
