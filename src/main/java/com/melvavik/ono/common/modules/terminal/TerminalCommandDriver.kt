/*
 * Turns terminal commands received through the CommandDriver base class into calls on the
 * TerminalListener it was given. Each matched command type maps to one listener method, which
 * receives the command's fields unchanged.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

class TerminalCommandDriver(private val terminalListener: TerminalListener) : CommandDriver() {

    /**
     * Dispatch goes by the runtime type of the command. The listener is called directly, so it
     * runs on the thread that called receiveCommand unless the listener itself redirects the call.
     */
    override fun receiveCommand(command: Command) {
        // Any command not matched here is silently ignored by the else branch.
        when (command) {
            is TerminalCommands.StartingConnectionFailed -> terminalListener.startingConnectionErrorOccurred(command.errorMessage)
            is TerminalCommands.TipEntered -> terminalListener.tipEntered(command.tipAmountInCents)
            is TerminalCommands.TipEntryFailed -> terminalListener.tipEntryFailed(command.errorMessage)
            is TerminalCommands.UpdateFinished -> terminalListener.updateFinished(command.availableUpdate, command.wasSuccessful, command.errorMessage)
            is TerminalCommands.TerminalWithAddressNotFound -> terminalListener.terminalWithAddressNotFound(command.address)
            is TerminalCommands.TerminalConnected -> terminalListener.terminalConnected(command.terminal)
            is TerminalCommands.TerminalDisconnected -> terminalListener.terminalDisconnected(command.serialNumber)
            is TerminalCommands.PairingFailed -> terminalListener.pairingFailed(command.errorMessage)
            else -> {}
        }
    }
}
