/*
 * Wraps the terminal for a login request along with an attempt count.
 */
package com.melvavik.ono.common.api.bodies

import com.melvavik.ono.common.modules.terminal.models.Terminal

data class OnoLoginBody(
    val terminal: Terminal,
    val attempt: Int
) {
    /**
     * Only the terminal is mapped, and attempt is left out.
     */
    val mappedData: Map<String, Any>
        get() {
            return mapOf(
                "terminal" to terminal
            )
        }
}
