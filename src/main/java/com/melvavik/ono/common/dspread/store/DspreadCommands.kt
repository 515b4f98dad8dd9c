/*
 * Defines the closed set of commands for a QPOS card reader: resetting and connecting it, showing
 * messages, running EMV trades and PIN entry, and loading firmware, EMV and key updates. Every
 * command extends Command through one of two variants, FullContentOnLog or
 * ContentOmittedOnLogCommand. The second variant takes a constructor argument that each subclass
 * builds from its own fields. Commands with payloads are data classes, and the rest are plain
 * classes.
 */
package com.melvavik.ono.common.dspread.store

import com.melvavik.ono.common.dspread.service.qpos.IQposSDKService
import com.melvavik.ono.common.dspread.service.qpos.QposCommandType
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Command

/**
 * Because the class is sealed, a when over these commands must cover every subclass. Payload-free
 * commands are classes rather than objects, so each dispatch makes a new instance, and equality
 * between two of them is by identity only.
 */
sealed class DspreadCommands {
    data class ResetQpos(val message: String? = null) : Command.FullContentOnLog()

    class QuickResetQpos : Command.FullContentOnLog()

    /**
     * Targets one specific queued entry, typed over IQposSDKService and QposCommandType, whereas
     * ClearAllQposCommands takes no payload.
     */
    data class ClearQposCommand(val command: QueueCommand<IQposSDKService, QposCommandType>) : Command.FullContentOnLog()
    class ClearAllQposCommands : Command.FullContentOnLog()

    data class ShowMessage(
        val message: String,
        val timeoutInSeconds: Int?,
        val maximumMessageTimeout: Int,
        val timeoutDelay: Int,
    ) : Command.FullContentOnLog()

    class ClearMessage : Command.FullContentOnLog()

    data class ConnectQpos(val address: String) : Command.FullContentOnLog()
    data class SetShutdownTime(val shutdownTime: Int) : Command.FullContentOnLog()
    class GetQposId : Command.FullContentOnLog()
    class GetQposInfo : Command.FullContentOnLog()
    class Disconnect : Command.FullContentOnLog()
    data class DelayCheckTerminalStatus(
        val delay: Long,
        val statusCheckId: Int,
    ) : Command.FullContentOnLog()
    class CheckTerminalStatus : Command.FullContentOnLog()
    /**
     * Only delay goes to the base constructor; terminal is not part of that argument.
     */
    data class ReconnectAfterDelay(
        val delay: Long,
        val terminal: Terminal,
    ) : Command.ContentOmittedOnLogCommand(delay)
    /**
     * The base argument is a String plus a Map, so the map is appended through its toString, for
     * example a short string followed by "{transactionConfig=…, cardPresentationMode=…,
     * keyIndex=2}".
     */
    data class DoTrade(
        val transaction: Transaction,
        val transactionConfig: TransactionConfig,
        val cardPresentationMode: CardPromptMode,
        val keyIndex: Int,
    ) : Command.ContentOmittedOnLogCommand(
        transaction.toShortString() +
            mapOf(
                "transactionConfig" to transactionConfig,
                "cardPresentationMode" to cardPresentationMode,
                "keyIndex" to keyIndex,
            ),
    )
    data class RequestPin(
        val maskedPan: SensitiveString,
        val timeout: Int,
        val keyIndex: Int,
    ) : Command.FullContentOnLog()

    /**
     * The amount is an integer count of cents, so 12.50 in the given currency is passed as 1250.
     */
    data class SetAmount(
        val transactionAmountInCents: Long,
        val currency: OnoCurrency,
    ) : Command.FullContentOnLog()

    data class DoEMV(val presentationMode: PresentationMode) : Command.FullContentOnLog()
    class SetTime : Command.FullContentOnLog()
    data class SubmitEMVOption(val emvOption: Int) : Command.FullContentOnLog()
    class FetchNFCBatchData : Command.FullContentOnLog()
    data class SubmitARPC(val arpc: SensitiveString) : Command.FullContentOnLog()
    /**
     * delay is nullable, so callers may pass no delay at all.
     */
    data class CheckCardExists(val delay: Long?) : Command.FullContentOnLog()
    class CancelEmvAppSelection : Command.FullContentOnLog()
    data class CancelTrade(val errorDetails: ErrorDetails) : Command.FullContentOnLog()
    data class DiscardNFCBatchData(val message: String) : Command.FullContentOnLog()
    data class SetBuzzerStatus(val enableSound: Boolean) : Command.FullContentOnLog()
    data class PerformUpdate(val availableUpdate: AvailableUpdate) : Command.FullContentOnLog()
    /**
     * Carries both the EMV app string and the CAPK string together with the update they belong to.
     */
    data class PerformEMVAppUpdate(
        val emvAppString: String,
        val emvCapkString: String,
        val availableUpdate: AvailableUpdate,
    ) : Command.FullContentOnLog()
    class RetrieveLatestEMVUpdatePerformed : Command.FullContentOnLog()
    /**
     * Key material travels as a SensitiveMap, as it does in UpdateIPEK below.
     */
    data class SetMasterKey(
        val keysData: SensitiveMap,
    ) : Command.FullContentOnLog()

    data class UpdateIPEK(
        val keysData: SensitiveMap,
    ) : Command.FullContentOnLog()
    class GetKeyCheckValues : Command.FullContentOnLog()
}
