/*
 * Translates store commands into calls on DatecsServiceProtocol. Each DatecsCommands subtype is
 * matched to its service method, and the command's fields are passed as that method's arguments. A
 * new DatecsCommands subtype needs its own branch here, or it reaches the service as nothing at
 * all.
 */
package com.melvavik.ono.common.datecs.store

import com.melvavik.ono.common.datecs.service.DatecsServiceProtocol
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

class DatecsCommandDriver(private val datecsService: DatecsServiceProtocol) : CommandDriver() {
    override fun receiveCommand(command: Command) {
        when (command) {
            is DatecsCommands.Connect -> datecsService.connect(command.terminal)
            is DatecsCommands.Disconnect -> datecsService.disconnect()
            is DatecsCommands.StartTransaction -> datecsService.startTransaction(command.amountInCents, command.currency, command.clientTransactionId, command.tipAmountInCentsIncludedInAmount, command.onoMerchantId, command.sdkMeta)
            is DatecsCommands.RequestTipAmount -> datecsService.requestTipAmount(command.transactionAmount, command.transactionCurrency)
            is DatecsCommands.TerminalUpdated -> datecsService.terminalUpdated(command.terminal)
            is DatecsCommands.TransactionDismissed -> datecsService.transactionDismissed()
            is DatecsCommands.GetKeyCheckValues -> datecsService.getKeyCheckValues()
            is DatecsCommands.TransactionResponse -> datecsService.transactionResponse(command.onoTransactionResult)
            else -> {}
        }
    }
}
