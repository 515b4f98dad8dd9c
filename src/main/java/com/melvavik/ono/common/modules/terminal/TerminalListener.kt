/*
 * Declares the callbacks that report terminal discovery, connection, tip entry, update and pairing
 * outcomes. TerminalCommandDriver drives eight of them from commands, and TerminalListenerHandler
 * implements all eleven.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal

interface TerminalListener {
    fun foundTerminalsUpdated(foundTerminals: Map<String, Terminal>)
    fun startingConnectionErrorOccurred(errorMessage: String)
    fun currentTerminalUpdated(terminal: Terminal?)
    fun terminalConnected(terminal: Terminal)
    /**
     * serialNumber is nullable, so implementations must cope with a disconnect that has no serial
     * number.
     */
    fun terminalDisconnected(serialNumber: String?)
    fun updateConnectingToAnyAvailableTerminal(connecting: Boolean)
    fun tipEntered(tipAmountInCents: Int)
    fun tipEntryFailed(errorMessage: String)
    fun updateFinished(availableUpdate: AvailableUpdate, wasSuccessful: Boolean, errorMessage: String?)
    fun terminalWithAddressNotFound(address: String)
    fun pairingFailed(errorMessage: String)
}
