/*
 * Defines the closed set of actions the terminal module sends through the store. They cover
 * commands such as searching, connecting, pairing, starting or cancelling a transaction, key
 * injection and update checks, plus events the terminal modules report back, such as availability,
 * identity details, errors, tips and update results. Every action is a nested subtype of one
 * sealed class, so a when over TerminalActions can be exhaustive. Each subtype extends one of two
 * Action base classes that govern how it appears in logs, and only FetchTerminalAuthorizationData
 * hands its base a reduced summary.
 */
package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.terminal.enums.ConnectionType
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.terminal.models.TippingCfg
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.RKIError
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.ono.common.store.Action

sealed class TerminalActions : Action.Group() {
    class StartSearching : Action.FullContentOnLog()
    class StopSearching : Action.FullContentOnLog()

    /**
     * identifier defaults to null, so a caller may connect with just address and manufacturer. As
     * a data class, two requests are equal only when address, manufacturer and identifier all
     * match.
     */
    data class ConnectTerminal(
        val address: String,
        val manufacturer: Manufacturer,
        val identifier: String? = null
    ) : Action.FullContentOnLog()

    data class PairTerminal(val address: String, val manufacturer: Manufacturer) : Action.FullContentOnLog()
    class DisconnectTerminal : Action.FullContentOnLog()
    class ConnectAnyAvailableTerminal : Action.FullContentOnLog()

    /**
     * Amounts are whole cents in a Long, so 12.34 in the given currency arrives as 1234. metadata
     * may be null as well as empty, so readers must handle both.
     */
    data class StartTransaction(
        val amountInCents: Long,
        val transactionType: TransactionType,
        val clientTransactionUUID: String,
        val currency: String,
        val initiatedBy: TransactionInitiator,
        val tippingCfg: TippingCfg,
        val metadata: Map<String, String>?
    ) : Action.FullContentOnLog()

    data class CancelTransaction(val message: String) : Action.FullContentOnLog()

    /**
     * The primary constructor takes an already classified ErrorDetails. The secondary one wraps a
     * raw string in Unclassified.Failed after applying the unary minus operator imported from the
     * common models.
     */
    data class FailTransaction(val error: ErrorDetails) : Action.FullContentOnLog() {
        /**
         * A failure described by the app in plain, untranslated text.
         */
        constructor(failureDescription: String) : this(Unclassified.Failed(-failureDescription))
    }

    data class AskForTip(val transactionAmountInCents: Long, val currency: String) : Action.FullContentOnLog()
    data class SetTerminalConfig(val manufacturer: Manufacturer, val config: TerminalConfig) : Action.FullContentOnLog()

    // Reported by the terminal modules
    data class TerminalAvailable(val terminal: Terminal) : Action.FullContentOnLog()
    class TerminalConnected : Action.FullContentOnLog()
    /**
     * manufacturer is nullable, so a disconnect can be reported without a known manufacturer,
     * while errorDetails is always required.
     */
    data class TerminalDisconnected(val manufacturer: Manufacturer?, val errorDetails: ErrorDetails) : Action.FullContentOnLog()
    /**
     * isStillPaired is false unless the reporting module sets it explicitly.
     */
    data class ConnectionError(val errorMessage: String, val isStillPaired: Boolean = false) : Action.FullContentOnLog()
    data class ConnectingMessageUpdated(val message: String) : Action.FullContentOnLog()
    data class SerialNumberUpdated(val serialNumber: String) : Action.FullContentOnLog()
    data class FQSerialNumberUpdated(val fqSerialNumber: String) : Action.FullContentOnLog()
    data class ModelUpdated(val terminalModel: TerminalModel) : Action.FullContentOnLog()
    data class FQModelUpdated(val fqTerminalModel: TerminalModel) : Action.FullContentOnLog()
    data class TerminalInfoUpdated(val info: TerminalInfo) : Action.FullContentOnLog()
    data class EMVConfigVersionRetrieved(val version: String?, val manufacturer: Manufacturer) : Action.FullContentOnLog()
    class GetKeyCheckValues : Action.FullContentOnLog()
    data class GotKeyCheckValues(val keys: Map<String, String>) : Action.FullContentOnLog()
    data class TerminalConnectionTypeCleared(
        val connectionType: ConnectionType,
        val errorDetails: ErrorDetails
    ) : Action.FullContentOnLog()

    // Remote key injection
    class InitiateRki : Action.FullContentOnLog()
    /**
     * Request and response payloads travel as SensitiveMap rather than a plain Map; the response
     * also carries the Terminal it belongs to.
     */
    data class RkiServerRequest(val rkiRequestData: SensitiveMap) : Action.FullContentOnLog()
    data class RkiServerResponse(val terminal: Terminal, val rkiResponseData: SensitiveMap) : Action.FullContentOnLog()
    class RkiSuccessful : Action.FullContentOnLog()
    /**
     * The string constructor builds RKIError.Unknown from the message after the imported unary
     * minus, passing null as the second argument.
     */
    data class RkiFailed(val errorDetails: ErrorDetails) : Action.FullContentOnLog() {
        /**
         * A failure the terminal reports in plain, untranslated text.
         */
        constructor(errorMessage: String) : this(RKIError.Unknown(-errorMessage, null))
    }

    // Updates
    class CheckForUpdates : Action.FullContentOnLog()
    /**
     * errorMessage is nullable and stored independently of wasSuccessful; nothing in this class
     * ties the two together, so consumers should check both.
     */
    data class UpdateFinished(
        val availableUpdate: AvailableUpdate,
        val wasSuccessful: Boolean,
        val errorMessage: String?,
        val manufacturer: Manufacturer
    ) : Action.FullContentOnLog()

    // Tips
    data class TipAmountValue(val tipAmountInCents: Int) : Action.FullContentOnLog()
    data class TipRequestFailed(val reason: String) : Action.FullContentOnLog()
    class AskForTipUnsupported : Action.FullContentOnLog()
    data class TerminalBusyError(val errorMessage: String) : Action.FullContentOnLog()

    /**
     * Only the transaction's short form is logged.
     */
    data class FetchTerminalAuthorizationData(
        val transaction: Transaction,
        val serialNumber: String,
        val includeReceiptInfo: Boolean
    ) : Action.ContentOmittedOnLogAction(transaction.toShortString())

    /**
     * Carries only the manufacturer, so the handler must resolve which terminal's info to refresh
     * from that alone.
     */
    data class UpdateTerminalInfo(val manufacturer: Manufacturer) : Action.FullContentOnLog()

    /**
     * The list may be empty, and consumers must not assume at least one update.
     */
    data class UpdatesAvailable(val availableUpdates: List<AvailableUpdate>) : Action.FullContentOnLog()

    data class UpdatesFailed(val errorMessage: String) : Action.FullContentOnLog()
}
