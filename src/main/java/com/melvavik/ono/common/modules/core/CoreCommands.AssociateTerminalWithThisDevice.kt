package com.melvavik.ono.common.modules.core

import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.store.Command

data class AssociateTerminalWithThisDevice(val deviceIdentifierAndTerminal: Map<String, String>) : Command.FullContentOnLog() {
    /**
     * Builds a two-entry map: the logger's device-identifier key, and "readerSerialNumber" mapped
     * to the terminal's serial number.
     */
    constructor(deviceIdentifier: String, terminal: Terminal): this(
        deviceIdentifierAndTerminal = mapOf(
            Logger.KEY_DEVICE_IDENTIFIER to deviceIdentifier,
            "readerSerialNumber" to terminal.serialNumber
        )
    )
}
