/*
 * Wraps the stored terminal in a TerminalUpdatesBody, asks the API passed at invoke time for
 * update information, and hands the result to CheckForUpdatesSuccess or CheckForUpdatesFailure.
 * The terminal and service are fixed at construction, so one instance can be invoked against
 * different API instances.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.api.bodies.TerminalUpdatesBody
import com.melvavik.ono.common.modules.terminal.models.Terminal

internal class CheckForUpdatesCall(
    private val terminal: Terminal,
    private val service: OnoApiService
) : (OnoApiInterface) -> Unit {

    override fun invoke(api: OnoApiInterface) {
        call(
            call = api.fetchUpdateInfo(
                terminal = TerminalUpdatesBody(
                    inTerminal = terminal
                )
            ),
            onSuccess = CheckForUpdatesSuccess(
                service = service
            ),
            onFailure = CheckForUpdatesFailure(
                service = service
            )
        )
    }
}
