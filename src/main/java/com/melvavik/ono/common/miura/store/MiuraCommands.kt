/*
 * Declares the closed set of command messages sent toward a Miura card terminal, grouped into
 * connection, utility, info, transaction, update and prompt regions. Each command is a plain value
 * object with no behaviour of its own, carrying only the parameters needed to act on it.
 * ConnectTerminal and DelaySetTerminalAvailable pass only the terminal's serial number to their
 * base type, ContentOmittedOnLogCommand, while every other command extends FullContentOnLog.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.IMiuraSDKService
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.PinEnforcedBy
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.utils.Messages

/**
 * Because the class is sealed, its subclasses are limited to this file, so a when over
 * MiuraCommands can be exhaustive and adding a command forces each exhaustive when to handle it.
 */
sealed class MiuraCommands: Command.Group() {

    // region Device Connections Commands

    data class ConnectTerminal(val terminal: Terminal): Command.ContentOmittedOnLogCommand(terminal.serialNumber)

    /**
     * Parameterless commands are plain classes rather than data classes, so equality is by
     * identity and two separately created instances never compare equal.
     */
    class DisconnectTerminal: Command.FullContentOnLog()

    /**
     * Like ConnectTerminal, this hands its base only the serial number, not the whole Terminal it
     * holds.
     */
    data class DelaySetTerminalAvailable(val terminal: Terminal): Command.ContentOmittedOnLogCommand(terminal.serialNumber)

    class UnregisterDeviceConnectionListeners: Command.FullContentOnLog()

    // endregion

    // region Device Utils Commands

    data class DelayGetBatteryStatusInfo(val delayInSeconds: Int): Command.FullContentOnLog()

    data class DisplayText(val miuraDisplayText: OnoMiuraText): Command.FullContentOnLog()

    class IdleSession: Command.FullContentOnLog()

    // endregion

    // region Device Info Commands

    class GetTerminalSoftwareInfo: Command.FullContentOnLog()

    class GetBatteryStatusInfo: Command.FullContentOnLog()

    class GetBluetoothInfo: Command.FullContentOnLog()

    class GetDeviceCapabilities: Command.FullContentOnLog()

    data class GetP2PEStatusInfo(val isKeyInjectionVerification: Boolean): Command.FullContentOnLog()

    class GetPEDConfigInfo: Command.FullContentOnLog()

    // endregion

    // region Device Transaction Commands

    class TransactionCompleted: Command.FullContentOnLog()

    data class StartTransaction(
        val transactionAmount: Long,
        val transactionCurrency: OnoCurrency,
        val cardPresentationMode: CardPromptMode,
    ): Command.FullContentOnLog()

    /**
     * The primary constructor takes a ready ErrorDetails, and the secondary one below builds it
     * from a message alone.
     */
    data class AbortTransaction(val errorDetails: ErrorDetails, val finalizeTransaction: Boolean): Command.FullContentOnLog()  {
        /**
         * Wraps a bare message in Unclassified.Aborted, so callers without a classified error
         * still produce an ErrorDetails, and passes finalizeTransaction through unchanged.
         */
        constructor(message: Translatable, finalizeTransaction: Boolean) :
                this(Unclassified.Aborted(message), finalizeTransaction)
    }

    data class ProcessEmvTransaction(
        val transactionAmount: Long,
        val transactionCurrency: OnoCurrency,
    ): Command.FullContentOnLog()

    /**
     * topLineLabel defaults to the card-swiped PIN prompt text, and callers may supply another
     * label. As a data class field, the label takes part in equality and copy like the others.
     */
    data class AskForPin(
        val transactionAmount: Long,
        val transactionCurrency: OnoCurrency,
        val onoMiuraCardData: OnoMiuraCardData,
        val pinEnforcedBy: PinEnforcedBy,
        val topLineLabel: String = Messages.Terminal.CARD_SWIPED_PIN_PROMPT,
    ): Command.FullContentOnLog()

    data class ProcessArpc(val authorizationARPC: SensitiveString): Command.FullContentOnLog()

    /**
     * Data class equality here delegates to the wrapped queue command's own equals.
     */
    data class ClearMiuraCommand(
        val command: QueueCommand<IMiuraSDKService, MiuraCommandType>,
    ): Command.FullContentOnLog()

    data class ClearAllMiuraCommands(val reason: String): Command.FullContentOnLog()

    // endregion

    // region Device Update Commands

    data class PerformUpdate(val availableUpdate: AvailableUpdate, val os: OnoMiuraOS?): Command.FullContentOnLog()

    class GetP2PEFiles: Command.FullContentOnLog()

    data class InjectKeys(val keysData: SensitiveMap): Command.FullContentOnLog()

    // endregion

    // region Device Other Commands

    data class DoYouWantToTip(val promptMessage: OnoMiuraText): Command.FullContentOnLog()

    /**
     * The three prompt lines are given as integer indices, unlike DoYouWantToTip, which carries an
     * OnoMiuraText directly.
     */
    data class AskForTipAmount(val topLinePromptIndex: Int,
                           val secondLinePromptIndex: Int,
                           val thirdLinePromptIndex: Int,
                           val maxNumIntDigits: Int,
                           val numFractalDigits: Int,
                           val numberPlaceHolder: String): Command.FullContentOnLog()


    data class EnableKeypad(val forStep: OnoMiuraTransactionStep): Command.FullContentOnLog()

    /**
     * The delay is in milliseconds, whereas DelayGetBatteryStatusInfo takes its delay in seconds.
     */
    data class ShowIdleTextOnSchedule(val showAfterMillis: Long): Command.FullContentOnLog()

    /**
     * Holds two separate action lists, one for the reconnect case and one for the disconnect case.
     * Data class equality compares both lists element by element.
     */
    data class HardReset(
        val dispatchOnReconnect: List<Action>,
        val dispatchOnDisconnected: List<Action>,
    ): Command.FullContentOnLog()

    class EnableCardDataEvents: Command.FullContentOnLog()

    class GetKeyCheckValues: Command.FullContentOnLog()

    // endregion
}
