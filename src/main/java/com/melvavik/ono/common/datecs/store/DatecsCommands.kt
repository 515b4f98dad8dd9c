/*
 * Declares the closed set of commands the Datecs store accepts: terminal connection, starting a
 * transaction, tip requests, terminal updates, dismissal, key check values and transaction
 * responses. Each command picks a logging mode from Command. Some log their full content. Others
 * extend ContentOmittedOnLogCommand, passing either the terminal serial number or nothing.
 */
package com.melvavik.ono.common.datecs.store

import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.store.Command

internal sealed class DatecsCommands : Command.Group() {
    data class Connect(val terminal: Terminal) : Command.ContentOmittedOnLogCommand(terminal.serialNumber)
    /**
     * Plain classes, unlike the data classes here, compare by identity, so two Disconnect
     * instances are never equal.
     */
    class Disconnect : Command.FullContentOnLog()
    data class StartTransaction(
        val amountInCents: Long,
        val currency: OnoCurrency,
        val clientTransactionId: String,
        val tipAmountInCentsIncludedInAmount: Int,
        val onoMerchantId: String,
        val sdkMeta: String,
    ) : Command.FullContentOnLog()

    data class RequestTipAmount(
        val transactionAmount: Long,
        val transactionCurrency: OnoCurrency
    ) : Command.FullContentOnLog()

    data class TerminalUpdated(val terminal: Terminal) : Command.ContentOmittedOnLogCommand(terminal.serialNumber)
    class TransactionDismissed : Command.FullContentOnLog()
    class GetKeyCheckValues : Command.FullContentOnLog()
    data class TransactionResponse(val onoTransactionResult: String?) : Command.ContentOmittedOnLogCommand()
}
