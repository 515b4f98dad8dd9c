/*
 * Holds the list of available terminal updates, null until assigned.
 */
package com.melvavik.ono.android.api.responses

import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate

class TerminalUpdatesResponse {
    var updatesAvailable: List<AvailableUpdate>? = null
}
