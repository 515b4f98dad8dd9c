/*
 * Routes printer commands from the store to the OnoPrinterService. A receipt print passes its
 * request straight through, and a status check takes no arguments.
 */
package com.melvavik.ono.common.modules.print

import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

class OnoPrinterCommandDriver(private val printerService: OnoPrinterService) : CommandDriver() {

    override fun receiveCommand(command: Command) {
        if (command is OnoPrinterCommands.PrintReceipt) {
            printerService.printReceipt(command.printRequest)
        } else if (command is OnoPrinterCommands.CheckPrinterStatus) {
            printerService.checkPrinterStatus()
        } else {
            // Any other command goes to the base class's unhandled-or-ignored path, tagged with
            // OnoPrinterCommands.
            unhandledOrIgnored(command, OnoPrinterCommands::class)
        }
    }
}
