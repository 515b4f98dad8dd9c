/*
 * Defines the closed set of actions that report terminal events and results to the store, each one
 * an Action.FullContentOnLog. Because DspreadActions is sealed, a when over it can be exhaustive,
 * so the compiler flags such a when when a new subclass is added. Actions without a payload are
 * plain classes rather than objects, so each dispatch creates a fresh instance that equals only
 * itself, while data classes compare by their fields. Card, key and TLV payloads are typed as
 * SensitiveMap or SensitiveString instead of plain maps or strings.
 */
package com.melvavik.ono.common.dspread.store

import com.melvavik.ono.common.dspread.service.qpos.QposCommandType
import com.melvavik.ono.common.dspread.service.qpos.enums.OnoQposTransactionResult
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.PinEnforcedBy
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.store.Action

sealed class DspreadActions {
    class ConnectionInitialized : Action.FullContentOnLog()
    class ShutdownTimeSet : Action.FullContentOnLog()
    data class QposIdRetrieved(val info: Map<String, String>) : Action.FullContentOnLog()
    data class QposInfoRetrieved(
        val info: Map<String, String>,
        val sdkVersion: String?,
    ) : Action.FullContentOnLog()
    data class QposTerminalInfoRetrieved(val info: Map<String, String>, val sdkVersion: String?) : Action.FullContentOnLog()
    /**
     * Both the error text and the busy command may be null, and queueError defaults to null so
     * most call sites can leave it out.
     */
    data class QposError(
        val error: String?,
        val currentlyBusyAction: QposCommandType?,
        val queueError: TerminalError.Queue? = null,
    ) : Action.FullContentOnLog()
    class QuickResetComplete : Action.FullContentOnLog()
    class QposDisconnected : Action.FullContentOnLog()
    data class CheckTerminalStatus(val statusCheckId: Int) : Action.FullContentOnLog()
    data class UpdateFinished(val wasSuccessful: Boolean, val error: String?) :
        Action.FullContentOnLog()

    /**
     * Both commands are non-null, so this case always names the command that was refused and the
     * one still holding the service.
     */
    data class QposServiceBusy(
        val attemptedCommand: QposCommandType,
        val currentCommand: QposCommandType,
    ) : Action.FullContentOnLog()

    data class QposExecutionTimeout(
        val command: QposCommandType,
    ) : Action.FullContentOnLog()

    data class QposStartTimeout(
        val command: QposCommandType,
    ) : Action.FullContentOnLog()

    class SetAmountRequested : Action.FullContentOnLog()
    class AwaitingCard : Action.FullContentOnLog()
    /**
     * tradeData defaults to null, so a presentation can be reported with only its
     * PresentationMode.
     */
    data class CardPresented(val presentationMode: PresentationMode, val tradeData: SensitiveMap? = null) : Action.FullContentOnLog()
    class RequestTime : Action.FullContentOnLog()
    /**
     * The list itself is nullable, so handlers must cope with a null list as well as an empty one.
     */
    data class RequestEMVApplication(
        val emvApplicationsList: ArrayList<String>?,
    ) : Action.FullContentOnLog()
    data class EnterPin(val isLastPintEntry: Boolean) : Action.FullContentOnLog()
    class TransactionProcessing : Action.FullContentOnLog()
    /**
     * maskedPan is nullable here, while SwipeRequestPin below requires one.
     */
    data class AuthorizationTLV(
        val authorizationTLV: SensitiveString,
        val maskedPan: SensitiveString?,
    ) : Action.FullContentOnLog()
    data class FinalizationTLV(val finalizeTLV: SensitiveString, val isReversalTLV: Boolean) :
        Action.FullContentOnLog()
    data class CardStillExists(val cardStillPresent: Boolean) : Action.FullContentOnLog()
    /**
     * Both fields are nullable, so either part of the exception data may be missing.
     */
    data class EmvIccExceptionData(val iccExceptionTlv: SensitiveString?, val tvr: List<String>?) : Action.FullContentOnLog()
    data class QposTransactionResult(val transactionResult: OnoQposTransactionResult?) :
        Action.FullContentOnLog()

    class GotQposComm : Action.FullContentOnLog()
    data class MessageShown(val isMessageShowing: Boolean) : Action.FullContentOnLog()
    data class MessageTimeout(val message: String, val timeoutInSeconds: Int?) : Action.FullContentOnLog()
    data class ChipFallback(val message: String? = null) : Action.FullContentOnLog()
    data class NfcFallback(val message: String? = null) : Action.FullContentOnLog()
    data class SwipeRequestPin(val tradeData: SensitiveMap?, val maskedPan: SensitiveString, val pinEnforcedBy: PinEnforcedBy) : Action.FullContentOnLog()
    data class BuzzerStatusSet(val status: Boolean) : Action.FullContentOnLog()
    class KeyInjectionSuccessful : Action.FullContentOnLog()
    data class RkiFiles(val rkiRequestData: SensitiveMap) : Action.FullContentOnLog()
    class RestartTerminalStatusChecks : Action.FullContentOnLog()
    data class SetMasterKey(val keysData: SensitiveMap) : Action.FullContentOnLog()
    /**
     * keysData may be null here, unlike SetMasterKey, whose key map is required.
     */
    data class UpdateIPEK(val keysData: SensitiveMap?) : Action.FullContentOnLog()
    data class GotKeySerialNumbers(val keySerialNumbers: SensitiveMap) : Action.FullContentOnLog()
}
