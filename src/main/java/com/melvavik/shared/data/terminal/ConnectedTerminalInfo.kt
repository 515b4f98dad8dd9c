/*
 * Immutable snapshot of a connected terminal: nullable address, manufacturer and type, plus an
 * allocation flag.
 */
package com.melvavik.shared.data.terminal

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer

data class ConnectedTerminalInfo(
    val address: String?,
    val manufacturer: Manufacturer?,
    val terminalType: String?,
    val isAllocated: Boolean
)
