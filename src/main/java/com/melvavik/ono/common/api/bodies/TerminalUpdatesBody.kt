/*
 * Bundles terminal details and app info as two maps, which mappedData nests under the "terminal"
 * and "appInfo" keys.
 */
package com.melvavik.ono.common.api.bodies

import com.melvavik.ono.common.api.bodies.models.AppInfo
import com.melvavik.ono.common.api.bodies.models.TerminalDetails
import com.melvavik.ono.common.modules.terminal.models.Terminal

data class TerminalUpdatesBody(val terminal: Map<String, Any?>, val appInfo: Map<String, String>) {
    constructor(inTerminal: Terminal) : this(TerminalDetails(inTerminal).getMappedData(), AppInfo.construct().getMappedData())

    /**
     * The nested terminal map may contain null values; mappedData adds no other keys.
     */
    val mappedData: Map<String, Any>
        get() = mapOf("terminal" to this.terminal,
                      "appInfo" to this.appInfo)
}
