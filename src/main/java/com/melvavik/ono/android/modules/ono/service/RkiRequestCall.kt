/*
 * Posts an RKI request map for a terminal and dispatches either the server response or a failure
 * action through the two handlers; only the failure handler also gets the request map and the
 * attempt number.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.modules.terminal.models.Terminal

internal class RkiRequestCall(
    private val terminal: Terminal,
    private val rkiRequestMap: SensitiveMap,
    private val service: OnoApiService,
    private val requestId: Int,
    private val attempt: Int
) : Function1<OnoApiInterface, Unit> {
    override fun invoke(apiInterface: OnoApiInterface) {
        // The manufacturer's name is lowercased before use, so a name of ABC is passed as abc.
        val manufacturer = terminal.manufacturer.name.lowercase()
        apiInterface.postRkiRequest(manufacturer, rkiRequestMap).call(
            RkiRequestSuccessHandler(service, terminal, requestId),
            RkiRequestFailureHandler(service, terminal, rkiRequestMap, requestId, attempt)
        )
    }
}
