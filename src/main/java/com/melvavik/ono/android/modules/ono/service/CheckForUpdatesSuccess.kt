/*
 * Dispatches TerminalActions.UpdatesAvailable with the response's update list. A null list becomes
 * empty through orEmpty, so the action always gets a non-null value.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.responses.TerminalUpdatesResponse
import com.melvavik.ono.common.modules.terminal.TerminalActions

internal class CheckForUpdatesSuccess(
    private val service: OnoApiService
) : (Int, TerminalUpdatesResponse) -> Unit {

    override fun invoke(status: Int, data: TerminalUpdatesResponse) {
        this.service.dispatch(
            TerminalActions.UpdatesAvailable(
                data.updatesAvailable.orEmpty()
            )
        )
    }
}
