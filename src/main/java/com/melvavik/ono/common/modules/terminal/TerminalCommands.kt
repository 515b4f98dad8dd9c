/*
 * Declares the messages about terminal connection, pairing, remote key injection, tips, firmware
 * updates and dropped transaction requests as data classes under one sealed Command.Group, so a
 * `when` over TerminalCommands must handle every case or add an else branch. Every command here
 * extends Command.FullContentOnLog. Each command only carries values and holds no logic of its
 * own. Requests such as ConnectTerminal or CheckForUpdates sit beside the results and failures
 * that answer them, such as TerminalConnected or UpdateFinished.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TransactionInitializationRequest
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.store.Command

/**
 * Commands for the terminal modules and the TerminalListener
 */
sealed class TerminalCommands : Command.Group() {
    data class ConnectTerminal(val terminal: Terminal) : Command.FullContentOnLog()
    /**
     * The terminal is nullable here, unlike ConnectTerminal and PairTerminal, so a disconnect can
     * be sent when no terminal is known.
     */
    data class DisconnectTerminal(val terminal: Terminal?) : Command.FullContentOnLog()
    data class PairTerminal(val terminal: Terminal) : Command.FullContentOnLog()

    data class TerminalConnected(val terminal: Terminal) : Command.FullContentOnLog()
    /**
     * Identifies the terminal only by a serial number, which may be null, rather than by a
     * Terminal object.
     */
    data class TerminalDisconnected(val serialNumber: String?) : Command.FullContentOnLog()
    data class TerminalConsideredIdle(val terminal: Terminal?) : Command.FullContentOnLog()
    /**
     * Unlike TerminalDisconnected, this carries the full Terminal and an ErrorDetails, so a
     * handler gets both the device and the error.
     */
    data class ActiveTerminalDisconnected(val terminal: Terminal, val errorDetails: ErrorDetails) : Command.FullContentOnLog()

    /**
     * The failure commands here carry only a message string, or for TerminalWithAddressNotFound
     * the address that was looked up.
     */
    data class StartingConnectionFailed(val errorMessage: String) : Command.FullContentOnLog()
    data class ConnectionFailed(val errorMessage: String) : Command.FullContentOnLog()
    data class PairingFailed(val errorMessage: String) : Command.FullContentOnLog()
    data class TerminalWithAddressNotFound(val address: String) : Command.FullContentOnLog()

    // Remote key injection
    data class GetKeyCheckValues(val terminal: Terminal?) : Command.FullContentOnLog()
    data class GetRkiData(val terminal: Terminal) : Command.FullContentOnLog()
    /**
     * Key injection payloads travel as SensitiveMap rather than a plain map, in both the request
     * and the response.
     */
    data class ProcessRkiServerRequest(val terminal: Terminal, val rkiRequestData: SensitiveMap) : Command.FullContentOnLog()
    data class ProcessRkiServerResponse(val terminal: Terminal, val rkiResponseData: SensitiveMap) : Command.FullContentOnLog()
    data class RkiSuccessful(val terminal: Terminal) : Command.FullContentOnLog()
    data class RkiError(val terminal: Terminal, val errorDetails: ErrorDetails) : Command.FullContentOnLog()

    // Tips
    data class RequestTipAmount(
        val transactionAmount: Long,
        val transactionCurrency: OnoCurrency,
        val terminal: Terminal
    ) : Command.FullContentOnLog()
    data class AbortTipEntry(val reason: String) : Command.FullContentOnLog()
    /**
     * The tip comes back as an Int amount in cents, while RequestTipAmount sends the transaction
     * amount as a Long together with its currency.
     */
    data class TipEntered(val tipAmountInCents: Int) : Command.FullContentOnLog()
    data class TipEntryFailed(val errorMessage: String) : Command.FullContentOnLog()

    // Updates
    data class CheckForUpdates(val terminal: Terminal) : Command.FullContentOnLog()
    data class PerformUpdate(val availableUpdate: AvailableUpdate, val terminal: Terminal) : Command.FullContentOnLog()
    /**
     * errorMessage is nullable, and its type does not tie it to wasSuccessful, so a handler has to
     * check both values.
     */
    data class UpdateFinished(
        val availableUpdate: AvailableUpdate,
        val wasSuccessful: Boolean,
        val errorMessage: String?
    ) : Command.FullContentOnLog()

    /**
     * A transaction request that was parked (not yet on the terminal) is dropped.
     */
    data class TransactionRequestCancelled(
        val terminal: Terminal?,
        val errorDetails: ErrorDetails,
        val transactRequest: TransactionInitializationRequest
    ) : Command.FullContentOnLog()
}
