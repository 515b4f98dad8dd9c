/*
 * Defines the closed set of store actions for a card terminal: connecting, status and capability
 * queries, card reading, PIN and tip entry, file transfer, key injection, and starting or aborting
 * a transaction. Every action is a nested subclass of one sealed class, so a `when` over
 * MiuraActions can be checked for exhaustiveness. Each subclass extends one of two Action bases.
 * The five whose payload is a SensitiveString or SensitiveMap (CardTapped, CardInserted,
 * ArpcProcessResult, PinDataProvided and RkiFiles) use ContentOmittedOnLogAction, and all the rest
 * use FullContentOnLog. Many queries come as a success action paired with a Failed action that
 * carries a reason string.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.MiuraDeviceStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraButton
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.models.OnoMiuraBatteryStatus
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraP2PEStatus
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.Action

sealed class MiuraActions : Action.Group() {
    /**
     * A plain class rather than a data class, so equality is by identity and two TerminalConnected
     * instances are never equal. Match these payload-free actions with `is`, not with `==`.
     */
    class TerminalConnected : Action.FullContentOnLog()
    data class TerminalDisconnected(val errorMessage: String?) :
        Action.FullContentOnLog()

    /**
     * isStillPaired defaults to true, so a caller that omits it reports a connection failure with
     * the pairing treated as kept.
     */
    data class TerminalConnectionFailed(
        val errorMessage: String?,
        val isStillPaired: Boolean = true
    ) :
        Action.FullContentOnLog()

    /**
     * transactionError is nullable, so handlers must accept a failed start that carries no error
     * value.
     */
    data class StartTransactionFailed(
        val cardPresentationMode: CardPromptMode,
        val transactionError: OnoMiuraTransactionError?
    ) :
        Action.FullContentOnLog()

    /**
     * message defaults to null, so the action can be created with no text.
     */
    data class AwaitingCard(val message: String? = null) : Action.FullContentOnLog()
    /**
     * The raw TLV is held in a SensitiveString, and this action uses the content-omitting base, as
     * CardInserted does.
     */
    data class CardTapped(val tlv: SensitiveString) :
        Action.ContentOmittedOnLogAction()

    data class CardInserted(val tlv: SensitiveString) :
        Action.ContentOmittedOnLogAction()

    data class CardSwiped(val onoMiuraCardData: OnoMiuraCardData) :
        Action.FullContentOnLog()

    /**
     * finalizationTlv is nullable, so a result may come with no TLV to pass on.
     */
    data class ArpcProcessResult(val finalizationTlv: SensitiveString?) :
        Action.ContentOmittedOnLogAction()

    data class EmvFailed(val transactionError: OnoMiuraTransactionError?) : Action.FullContentOnLog()
    data class ArpcFailed(val transactionError: OnoMiuraTransactionError?) :
        Action.FullContentOnLog()

    data class TextDisplayedSuccessfully(val shownText: OnoMiuraText) :
        Action.FullContentOnLog()

    data class TextDisplayFailed(val text: OnoMiuraText) :
        Action.FullContentOnLog()

    data class SoftwareInfo(val miuraOS: OnoMiuraOS, val miuraMPI: OnoMiuraMPI) :
        Action.FullContentOnLog()

    data class GetSoftwareInfoFailed(val reason: String) : Action.FullContentOnLog()
    data class BatteryStatusInfo(val batteryStatus: OnoMiuraBatteryStatus) : Action.FullContentOnLog()
    data class GetBatteryStatusFailed(val reason: String) : Action.FullContentOnLog()
    class RestartTerminalStatusChecks : Action.FullContentOnLog()
    data class BluetoothInfo(val bluetoothInfo: Map<String, String>) : Action.FullContentOnLog()
    data class GetBluetoothInfoFailed(val reason: String) : Action.FullContentOnLog()
    data class DeviceCapabilities(val deviceCapabilities: List<OnoMiuraDeviceCapability>) :
        Action.FullContentOnLog()

    data class GetDeviceCapabilitiesFailed(val reason: String) : Action.FullContentOnLog()
    /**
     * isKeyInjectionVerification defaults to false here, but GetP2PEStatusFailed has no default,
     * so every failure must state which kind of check produced it.
     */
    data class P2PEStatusInfo(
        val p2PEStatus: OnoMiuraP2PEStatus,
        val isKeyInjectionVerification: Boolean = false
    ) : Action.FullContentOnLog()

    data class GetP2PEStatusFailed(
        val reason: String,
        val isKeyInjectionVerification: Boolean
    ) : Action.FullContentOnLog()

    data class PEDConfigInfo(val pedConfig: Map<String, String>) : Action.FullContentOnLog()
    data class GetPEDConfigFailed(val reason: String) : Action.FullContentOnLog()
    class TransactionAborted : Action.FullContentOnLog()
    class UnableToAbortTransaction : Action.FullContentOnLog()
    data class CardData(val onoMiuraCardData: OnoMiuraCardData) : Action.FullContentOnLog()
    data class DeviceStatusChange(val deviceStatus: MiuraDeviceStatus, val statusText: String) :
        Action.FullContentOnLog()

    data class KeypadStatus(val isEnabled: Boolean) : Action.FullContentOnLog()
    data class KeyPressed(val button: OnoMiuraButton) : Action.FullContentOnLog()
    data class UnknownKeyPressed(val pressedKeyIndex: Int) : Action.FullContentOnLog()
    data class PinEntryFailed(val reason: String) : Action.FullContentOnLog()
    class PinEntryCancelledOrTimeout : Action.FullContentOnLog()
    class BypassPinEntry : Action.FullContentOnLog()
    /**
     * pinData and pinKsn are both nullable, so this action may carry either one, both or neither.
     */
    data class PinDataProvided(val pinData: SensitiveString?, val pinKsn: SensitiveString?) :
        Action.ContentOmittedOnLogAction()

    /**
     * Two command types are carried so a handler can tell the command that was attempted from the
     * one already running.
     */
    data class MiuraServiceBusy(
        val attemptedCommand: MiuraCommandType,
        val currentCommand: MiuraCommandType
    ) : Action.FullContentOnLog()

    data class MiuraExecutionTimeout(val command: MiuraCommandType) : Action.FullContentOnLog()
    data class MiuraStartTimeout(val command: MiuraCommandType) : Action.FullContentOnLog()
    class KeyInjectionSuccessful : Action.FullContentOnLog()
    data class RkiFiles(val rkiRequestData: SensitiveMap) :
        Action.ContentOmittedOnLogAction()

    /**
     * cause defaults to null. Because this is a data class, the Throwable takes part in equals and
     * hashCode together with the ID and the reason.
     */
    data class AsyncProcessException(
        val failedProcessID: MiuraCommandType,
        val failureReason: String,
        val cause: Throwable? = null
    ) :
        Action.FullContentOnLog()

    /**
     * fileNumber and totalNumberOfFiles together give the position in a batch, for example 2 and 5
     * for the second of five files. progress describes only the current file.
     */
    data class GetFileProgress(
        val fileName: String,
        val progress: Float,
        val fileNumber: Int,
        val totalNumberOfFiles: Int
    ) : Action.FullContentOnLog()

    data class GettingFileFromPed(
        val fileName: String,
        val fileNumber: Int,
        val totalNumberOfFiles: Int
    ) : Action.FullContentOnLog()

    data class WritingFileToPed(
        val fileName: String,
        val fileSize: Int,
        val fileNumber: Int,
        val totalNumberOfFiles: Int
    ) : Action.FullContentOnLog()

    /**
     * tipAmount is an Int, while StartTransaction holds its amount as a Long.
     */
    data class TipAmountEntered(val tipAmount: Int) : Action.FullContentOnLog()
    data class TipRequestAborted(val reason: String) : Action.FullContentOnLog()
    /**
     * transactionStep is nullable, so an abort can be requested without naming the step it
     * happened in.
     */
    data class AbortTransaction(
        val errorDetails: ErrorDetails,
        val transactionStep: OnoMiuraTransactionStep?
    ) : Action.FullContentOnLog()
    class ContinueInitialization : Action.FullContentOnLog()
    data class StartTransaction(
        val transactionAmount: Long,
        val transactionCurrency: OnoCurrency,
        val cardPresentationMode: CardPromptMode
    ) : Action.FullContentOnLog() {
        // Copies the amount and currency out of a Transaction. For example, a transaction with
        // amountInCents 1250 gives transactionAmount 1250, and the currency is passed through
        // unchanged.
        constructor(transaction: Transaction, cardPresentationMode: CardPromptMode) : this(
            transactionAmount = transaction.amountInCents,
            transactionCurrency = transaction.currency,
            cardPresentationMode = cardPresentationMode
        )
    }

    /**
     * This and ProcessTransactionCardData are plain signal classes with no payload, so they also
     * compare by identity.
     */
    class CardDataEventsEnabled : Action.FullContentOnLog()
    class ProcessTransactionCardData : Action.FullContentOnLog()
}
