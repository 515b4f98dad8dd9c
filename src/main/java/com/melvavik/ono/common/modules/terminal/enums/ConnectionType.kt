/*
 * Enumerates the three kinds of link a terminal can use.
 */
package com.melvavik.ono.common.modules.terminal.enums

enum class ConnectionType {
    BLUETOOTH,
    INTEGRATED,
    WEB_INTEGRATION,
}
