package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.bluetooth.store.BluetoothCommands
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraConnectionStatus
import com.melvavik.ono.common.miura.enums.OnoMiuraButton
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionStep
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.models.Cancelled
import com.melvavik.ono.common.modules.transaction.models.TerminalError
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.utils.Messages

/**
 * Miura state machine handlers that turn terminal, Bluetooth, tipping, keypad and
 * file-transfer actions into new state and follow-up actions.
 */
class MiuraStateMachine : StateMachine<MiuraStateMachine.MiuraData> {

    companion object {
        private val tag = OnoMiuraUtils.loggingTag("MiuraStateMachine")
    }

    /**
     * Only the two tip steps react. Any other step, or no transaction at all, leaves the state
     * unchanged and emits nothing.
     */
    private fun abortTippingProcess(state: MiuraData, action: TerminalCommands.AbortTipEntry): StateMachineResult<MiuraData> {
        return when (state.transactionData?.transactionStep) {
            // abortMode is recorded on the transaction so later handlers can tell this abort came
            // from the tip prompt. The command queue is cleared before the abort is sent, so the
            // abort is not stuck behind queued commands.
            OnoMiuraTransactionStep.TIP_AMOUNT_ENTRY -> {
                // Have to clear all MIURA commands so the tip screen gets removed ASAP
                StateMachineResult(state.copy(transactionData = state.transactionData!!.copy(abortMode = AbortMode(false, true))),
                        listOf(MiuraCommands.ClearAllMiuraCommands(OnoMiuraStatusMessages.ABORTING_TIP_REQUEST.toString()),
                                MiuraCommands.AbortTransaction(message = OnoMiuraStatusMessages.ABORTING_TIP_REQUEST, fallbackReset = false)))
            }
            // At this step no amount prompt has been sent yet, so dropping the transaction data is
            // enough and no terminal abort is issued.
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN -> {
                // Drop the transaction data and report the tip request as aborted
                StateMachineResult(state.copy(transactionData = null),
                        listOf(MiuraActions.TipRequestAborted("Tip request aborted by a merchant")))
            }
            else -> StateMachineResult(state)
        }
    }

    private fun pairingTerminal(state: MiuraData, action: TerminalCommands.PairTerminal): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) { terminal ->
            StateMachineResult(state.copy(connectionData = state.connectionData.copy(connectingTerminal = terminal)))
        }

    /**
     * Runs only for a Miura that is already connected. Any other manufacturer or connection status
     * returns the state as it is.
     */
    private fun updateTerminalInfo(state: MiuraData, action: TerminalActions.UpdateTerminalInfo): StateMachineResult<MiuraData> =
        if (action.manufacturer == Manufacturer.MIURA && state.connectionData.connectionStatus == MiuraConnectionStatus.CONNECTED) {
            // Update Terminal Software Version from Miura
            StateMachineResult(
                state,
                listOf(
                    MiuraCommands.ShowIdleTextOnSchedule(state.updateCompleteLengthSeconds * 1000L),
                    MiuraActions.RestartTerminalStatusChecks(),
                    MiuraCommands.GetPEDConfigInfo(),
                    MiuraCommands.GetTerminalSoftwareInfo()
                ))
        } else {
            StateMachineResult(state)
        }

    /**
     * The connecting terminal is kept and only flagged as unpaired, so a later bond change for the
     * same address is not treated as an already-paired terminal.
     */
    private fun deviceUnpairing(state: MiuraData, action: BluetoothActions.UnpairingDevice) =
        when (state.connectionData.connectingTerminal?.address) {
            action.deviceAddress -> StateMachineResult(
                state.copy(connectionData = state.connectionData.copy(
                    connectingTerminal = state.connectionData.connectingTerminal?.copy(isPaired = false))))
            else -> StateMachineResult(state)
        }

    private fun deviceConnected(state: MiuraData, action: BluetoothActions.DeviceConnected) =
        when {
            // The address must match the terminal being connected, so another Miura in range
            // cannot mark this connection as up.
            OnoMiuraUtils.isMiuraDevice(action.device) && state.connectionData.connectingTerminal?.address == action.device.address ->
                StateMachineResult(state.copy(connectionData = state.connectionData.copy(isDeviceConnected = true)))
            else -> StateMachineResult(state)
        }

    private fun deviceBondChanged(state: MiuraData, action: BluetoothActions.DeviceIsPairing) =
        when {
            // A bond change for a terminal already flagged as paired counts as a failed pairing.
            // Pairing is aborted before the bond is removed, and the failure is reported without
            // asking for a re-pair.
            OnoMiuraUtils.isMiuraDevice(action.device) &&
                    state.connectionData.connectingTerminal?.address == action.device.address &&
                    state.connectionData.connectingTerminal?.isPaired == true ->
                StateMachineResult(state, listOf(
                    BluetoothCommands.AbortDevicePairing(action.device.address),
                    BluetoothCommands.UnpairDevice(action.device.address),
                    MiuraActions.TerminalConnectionFailed(Messages.Error.DEVICE_NOT_PAIRED, repairTerminal = false)
                ))
            else -> StateMachineResult(state)
        }

    /**
     * Only connect and tip commands have a timeout path. Every other command type goes to
     * unhandledAction.
     */
    private fun miuraCommandExecutionTimeout(state: MiuraData, action: MiuraActions.MiuraExecutionTimeout) =
        when (action.command) {
            MiuraCommandType.CONNECT_TERMINAL ->
                StateMachineResult(state, listOf(TerminalActions.ConnectionError(
                    terminalErrorMessage = "Connection timeout")))
            MiuraCommandType.DO_YOU_WANT_TO_TIP, MiuraCommandType.TIP_AMOUNT_ENTRY ->
                StateMachineResult(state, listOf(
                    MiuraActions.TipRequestAborted("Tip request execution timed out")
                ))
            else -> unhandledAction(state, action)
        }

    private fun terminalDeviceCapabilitiesFailed(state: MiuraData): StateMachineResult<MiuraData> {
        val connectingTerminal = state.connectionData.connectingTerminal
        // Without a known terminal there is no address to unpair, so the failure asks for the
        // terminal to be re-paired instead.
        return if (connectingTerminal == null) {
            Logger.e(tag, "terminalDeviceCapabilitiesFailed: the connecting terminal was NULL, thus couldn't automatically unpair it.")
            StateMachineResult(state = state, commands = listOf(
                MiuraActions.TerminalConnectionFailed(failedMessage = Messages.Internal.REPAIR_TERMINAL, repairTerminal = true)
            ))
        } else {
            // The same abort, unpair and report sequence as a bad bond change, using the stored
            // address.
            StateMachineResult(state = state, commands = listOf(
                BluetoothCommands.AbortDevicePairing(lastKnownAddress = connectingTerminal.address),
                BluetoothCommands.UnpairDevice(terminalAddress = connectingTerminal.address),
                MiuraActions.TerminalConnectionFailed(failedMessage = Messages.Error.DEVICE_NOT_PAIRED, repairTerminal = false)
            ))
        }
    }

    private fun textDisplayedSuccessfully(state: MiuraData, action: MiuraActions.TextDisplayedSuccessfully) =
        when (action.shownText.completedTransactionData) {
            // Plain text only schedules the return to the idle screen.
            null ->
                StateMachineResult(state,
                        listOf(MiuraCommands.ShowIdleTextOnSchedule(action.shownText.clearAfterMillis)))
            else ->
                StateMachineResult(state, listOf(
                        TransactionActions.CompletedScreenShownOnTerminal(
                                action.shownText.completedTransactionData?.first!!,
                                action.shownText.completedTransactionData?.second!!
                        ),
                        MiuraCommands.ShowIdleTextOnSchedule(action.shownText.clearAfterMillis))
                )
        }

    private fun textDisplayFailed(state: MiuraData, action: MiuraActions.TextDisplayFailed) =
        when (state.transactionData?.transactionStep) {
            // A tip screen that never appeared cannot collect a tip, so the whole tip request is
            // abandoned.
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN -> {
                // If we didn't display the tip screen successfully, abort the tip request
                StateMachineResult(state,
                        listOf(MiuraActions.TipRequestAborted(Messages.Error.GENERIC_TIP_ERROR)))
            }
            else ->
                StateMachineResult(state,
                        listOf(MiuraCommands.ShowIdleTextOnSchedule(action.text.clearAfterMillis)))
        }

    private fun actionStayedUnstarted(state: MiuraData, action: MiuraActions.MiuraStartTimeout) =
        when (action.command) {
            MiuraCommandType.DO_YOU_WANT_TO_TIP, MiuraCommandType.TIP_AMOUNT_ENTRY ->
                StateMachineResult(state, listOf(
                    MiuraActions.TipRequestAborted("Tip request start timed out")
                ))
            // An idle session that never started needs no recovery.
            MiuraCommandType.IDLE_SESSION -> StateMachineResult(state)
            else -> unhandledAction(state, action)
        }

    /**
     * Every tip abort path ends here. It drops the transaction data and forwards the reason as a
     * tip failure.
     */
    private fun tipEntryFailed(state: MiuraData, action: MiuraActions.TipRequestAborted) =
            StateMachineResult(state.copy(transactionData = null), listOf(TerminalActions.TipRequestFailed(tipError = action.reason)))

    private fun keypadStatus(state: MiuraData, action: MiuraActions.KeypadStatus) =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN -> {
                if (!action.isEnabled) {
                    StateMachineResult(state, listOf(
                        MiuraActions.TipRequestAborted("Failed to enable the Keypad")))
                } else {
                    StateMachineResult(state)
                }
            }
            // A keypad that fails to enable during a transaction cannot be recovered step by step,
            // so the device is hard reset.
            OnoMiuraTransactionStep.ENABLE_KEYPAD -> {
                if (!action.isEnabled)
                    hardResetFromBadState(state, TerminalError.DeviceReset(null))
                else
                    StateMachineResult(
                            // Enable DataEvents before showing TBT_PIN, so we don't miss any key events!!
                            state.copy(transactionData = state.transactionData?.copy(transactionStep = OnoMiuraTransactionStep.ENABLE_CARD_DATA_EVENTS)),
                            listOf(MiuraCommands.EnableCardDataEvents()))
            }
            else -> {
                // Not expected at this step, discard silently
                StateMachineResult(state)
            }
        }

    private fun setTerminalConfig(state: MiuraData, action: TerminalActions.SetTerminalConfig) =
        when {
            // This check must stay first, because the !! below relies on customConfiguration being
            // non-null.
            action.config.customConfiguration == null -> {
                // No config to set
                StateMachineResult(state)
            }
            action.manufacturer != Manufacturer.MIURA -> {
                // Not Miura, do not apply
                StateMachineResult(state)
            }
            else -> {
                // Save terminal config to the local state
                StateMachineResult(
                        state = state.copy(tipPromptSettings = state.tipPromptSettings.updatedFromMap(action.config.customConfiguration!!)),
                        commands = listOf(ActivityTimelineActions.EventOccurred(ActivityEvent(
                                ActivityEventName.TERMINAL_SETTINGS_APPLIED,
                                "Tip settings applied",
                                "green"
                        ))))
            }
        }

    /**
     * If there is no transaction data, ?.copy keeps it null and only the Miura check applies.
     */
    private fun doYouWantToTip(state: MiuraData, action: TerminalCommands.RequestTipAmount): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) {
            StateMachineResult(state.copy(
                transactionData = state.transactionData?.copy(transactionStep = OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN)))
        }

    private fun tipAmountProvided(state: MiuraData, action: MiuraActions.TipAmountEntered) =
        if (action.tipAmount == 0) {
            dispatchGetTipAmount(state)
        } else {
            StateMachineResult(state, listOf(TerminalActions.TipAmountValue(action.tipAmount)))
        }

    private fun keyPressed(state: MiuraData, action: MiuraActions.KeyPressed): StateMachineResult<MiuraData> =
        when (action.button) {
            OnoMiuraButton.CANCEL_BUTTON ->
                handleCancelButtonPress(state, action)
            OnoMiuraButton.ACCEPT_BUTTON ->
                handleAcceptButtonPress(state, action)
            OnoMiuraButton.DELETE_BUTTON ->
                handleDeleteButtonPress(state, action)
            else ->
                // Ignore other keys
                ignoredAction(state, action, "Unhandled miura key was pressed")
        }

    private fun handleCancelButtonPress(state: MiuraData, action: MiuraActions.KeyPressed) =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN ->
                // The cardholder declined to tip
                StateMachineResult(state, listOf(MiuraActions.TipRequestAborted("The cardholder refused to offer the tip")))
            // Once card data events are on, the transaction is being authorised and a reader
            // cancel is dropped.
            OnoMiuraTransactionStep.ENABLED_CARD_DATA_EVENTS ->
                // As soon as DataEvents have been enabled we cannot abort manually anymore
                // Silently ignore the action
                ignoredAction(state, action, "abort from the reader not allowed when authorizing the transaction")
            null ->
                // There is nothing to cancel
                ignoredAction(state, action, "There's nothing to cancel")
            else ->
                StateMachineResult(state, listOf(MiuraActions.AbortTransaction(
                    cancellation = Cancelled.ByTerminal(Messages.Error.TRANSACTION_CANCELLED_BY_USER.translated()),
                    step = state.transactionData?.transactionStep)))
        }

    private fun handleAcceptButtonPress(state: MiuraData, action: MiuraActions.KeyPressed): StateMachineResult<MiuraData> =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DO_YOU_WANT_TO_TIP_SCREEN ->
                dispatchGetTipAmount(state)
            else ->
                ignoredAction(state, action)
        }

    private fun handleDeleteButtonPress(state: MiuraData, action: MiuraActions.KeyPressed): StateMachineResult<MiuraData> =
        when (state.transactionData?.transactionStep) {
            OnoMiuraTransactionStep.DISPLAY_TBT_PIN -> {
                // The count never drops below zero. For example, 3 becomes 2 and PinDigitEntered
                // reports 2. At 0, a delete does nothing.
                if (state.transactionData!!.pinEventCount > 0) {
                    val newPinEventCount = state.transactionData!!.pinEventCount - 1
                    StateMachineResult(
                        state.copy(transactionData = state.transactionData?.copy(pinEventCount = newPinEventCount)),
                        listOf(TransactionActions.PinDigitEntered(pinDigitsEntered = newPinEventCount))
                    )
                } else {
                    StateMachineResult(state)
                }
            }
            else ->
                ignoredAction(state, action)
        }

    /**
     * The prompt command is sent even when transactionData is null. In that case only the step
     * update is lost.
     */
    private fun dispatchGetTipAmount(state: MiuraData): StateMachineResult<MiuraData> =
        StateMachineResult(state.copy(
            transactionData = state.transactionData?.copy(transactionStep = OnoMiuraTransactionStep.TIP_AMOUNT_ENTRY)),
            listOf(MiuraCommands.AskForTipAmount(
                topLinePromptIndex = state.tipPromptSettings.topLinePromptIndex,
                secondLinePromptIndex = state.tipPromptSettings.secondLinePromptIndex,
                thirdLinePromptIndex = state.tipPromptSettings.thirdLinePromptIndex,
                maxNumIntDigits = state.tipPromptSettings.maxNumIntDigits,
                numFractalDigits = state.tipPromptSettings.numFractalDigits,
                numberPlaceHolder = state.tipPromptSettings.numberPlaceHolder)))

    private fun gettingFileFromPed(state: MiuraData, action: MiuraActions.GettingFileFromPed): StateMachineResult<MiuraData> {
        // For example, this gives "Getting file 2 of 5 from the Card Machine". The values are
        // shown as received, with no range check.
        val message = "Getting file ${action.fileNumber} of ${action.totalNumberOfFiles} from the Card Machine"
        return StateMachineResult(
            state = state,
            commands = listOf(TerminalActions.ConnectingMessageUpdated(pairingMessage = message))
        )
    }

    private fun startWritingFileToCardMachine(state: MiuraData, action: MiuraActions.WritingFileToPed): StateMachineResult<MiuraData> {
        val message = "Streaming file ${action.fileNumber} of ${action.totalNumberOfFiles} to the Card Machine"
        return StateMachineResult(
            state = state,
            commands = listOf(TerminalActions.ConnectingMessageUpdated(pairingMessage = message))
        )
    }

    private fun readingFileFromCardMachineProgress(state: MiuraData, action: MiuraActions.GetFileProgress): StateMachineResult<MiuraData> {
        // The progress value is printed as received, with no unit or scaling added here.
        val message = "Getting file (${action.fileNumber} of ${action.totalNumberOfFiles}): ${action.fileName} " +
                "progress: ${action.progress}"
        return StateMachineResult(
            state = state,
            commands = listOf(TerminalActions.ConnectingMessageUpdated(pairingMessage = message))
        )
    }

    /**
     * For a Miura terminal an RKI error changes no state and emits nothing.
     */
    private fun handleRkiError(state: MiuraData, action: TerminalCommands.RkiError): StateMachineResult<MiuraData> =
        givenIsMiuraTerminal(action.terminal, state) {
            StateMachineResult(state)
        }
}
