/*
 * Receives store commands and routes each one to a single call on the Miura service. It passes
 * along the command's own fields as arguments and returns nothing itself. Most branches match
 * MiuraCommands types. The RKI success and error commands come from TerminalCommands and both end
 * in rkiFinished. Any other command goes to unhandledOrIgnored, tagged with the MiuraCommands
 * class.
 */
package com.melvavik.ono.common.miura.store

import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.OnoMiuraServiceProtocol
import com.melvavik.ono.common.modules.terminal.TerminalCommands.RkiError
import com.melvavik.ono.common.modules.terminal.TerminalCommands.RkiSuccessful
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

/**
 * Holds only the service it was given and keeps no state of its own, so each command's result
 * depends only on the service.
 */
class MiuraCommandDriver(private val miuraService: OnoMiuraServiceProtocol) : CommandDriver() {

    /**
     * Sends each command to exactly one service method. IdleSession ignores any fields on the
     * command and always passes OnoMiuraText.IDLE_DISPLAY_TEXT. RkiSuccessful passes wasSuccessful
     * true with a null message. RkiError passes false with the error's userDescription.
     */
    override fun receiveCommand(command: Command) {
        // Branches are tested in order and only the first matching type runs. The else branch
        // catches every command not listed, so a new command type reaches the service only if a
        // branch is added above it.
        when (command) {
            is MiuraCommands.ConnectTerminal ->
                miuraService.connect(command.terminal)

            is MiuraCommands.DisconnectTerminal -> miuraService.disconnect()

            is MiuraCommands.DelaySetTerminalAvailable ->  miuraService.delaySetTerminalAvailable(terminal = command.terminal)

            is MiuraCommands.DisplayText -> miuraService.displayText(miuraText = command.miuraDisplayText)

            is MiuraCommands.IdleSession ->
                miuraService.idleSession(miuraText = OnoMiuraText.IDLE_DISPLAY_TEXT)

            is MiuraCommands.ShowIdleTextOnSchedule -> miuraService.showIdleTextAfterMillis(timeMillis = command.showAfterMillis)

            //INFO
            is MiuraCommands.GetTerminalSoftwareInfo -> miuraService.getSoftwareInfo()

            is MiuraCommands.GetBatteryStatusInfo -> miuraService.getBatteryStatus()

            is MiuraCommands.GetBluetoothInfo -> miuraService.getBluetoothInfo()

            is MiuraCommands.GetDeviceCapabilities -> miuraService.getDeviceCapabilities()

            is MiuraCommands.GetP2PEStatusInfo -> miuraService.getP2PEStatus(isKeyInjectionVerification = command.isKeyInjectionVerification)

            is MiuraCommands.GetPEDConfigInfo -> miuraService.getPEDConfig()

            //TRANSACTION
            is MiuraCommands.EnableKeypad -> miuraService.enableKeypad()

            is MiuraCommands.EnableCardDataEvents -> miuraService.enableCardDataEvents()

            is MiuraCommands.StartTransaction -> miuraService.startTransaction(transactionAmount = command.transactionAmount, transactionCurrency = command.transactionCurrency, cardPresentationMode = command.cardPresentationMode)

            is MiuraCommands.AbortTransaction -> miuraService.abortTransaction(errorDetails = command.errorDetails, finalizeTransaction = command.finalizeTransaction)

            is MiuraCommands.ProcessEmvTransaction -> miuraService.doEMV(transactionAmount = command.transactionAmount, transactionCurrency = command.transactionCurrency)

            is MiuraCommands.AskForPin -> miuraService.askForPin(transactionAmount = command.transactionAmount, transactionCurrency = command.transactionCurrency, onoMiuraCardData = command.onoMiuraCardData, topLineLabel = command.topLineLabel)

            is MiuraCommands.GetP2PEFiles -> miuraService.getDeviceP2PEFiles()

            is MiuraCommands.InjectKeys -> miuraService.injectKeys(keyInjectionDataMap = command.keysData)

            is RkiSuccessful -> miuraService.rkiFinished(wasSuccessful = true,errorMessage = null)

            is RkiError -> miuraService.rkiFinished(wasSuccessful = false,errorMessage = command.errorDetails.userDescription)

            is MiuraCommands.ProcessArpc ->
                miuraService.processARPC(arpc = command.authorizationARPC)

            is MiuraCommands.PerformUpdate -> miuraService.performUpdate(availableUpdate = command.availableUpdate, os = command.os)

            is MiuraCommands.TransactionCompleted ->  miuraService.transactionCompleted()

            is MiuraCommands.UnregisterDeviceConnectionListeners -> miuraService.unregisterDeviceConnectionListeners()

            is MiuraCommands.DelayGetBatteryStatusInfo -> miuraService.delayGetDeviceBatteryStatus(delayInSeconds = command.delayInSeconds)

            is MiuraCommands.DoYouWantToTip -> miuraService.doYouWantToTipPrompt(promptMessage = command.promptMessage)

            is MiuraCommands.AskForTipAmount -> miuraService.askForTipAmount(
                topLinePromptIndex = command.topLinePromptIndex,
                secondLinePromptIndex = command.secondLinePromptIndex,
                thirdLinePromptIndex = command.thirdLinePromptIndex,
                maxNumIntDigits = command.maxNumIntDigits,
                numFractalDigits = command.numFractalDigits,
                numberPlaceHolder = command.numberPlaceHolder
            )

            is MiuraCommands.ClearMiuraCommand -> miuraService.clearCommandFromQueue(command.command)

            is MiuraCommands.ClearAllMiuraCommands -> miuraService.clearAllCommandFromQueue(reason = command.reason)

            is MiuraCommands.HardReset ->
                miuraService.hardResetAndReconnectDevice(
                    dispatchOnReconnect = command.dispatchOnReconnect,
                    dispatchOnDisconnected = command.dispatchOnDisconnected
                )

            is MiuraCommands.GetKeyCheckValues -> miuraService.getKeyCheckValues()
            else -> unhandledOrIgnored(command, MiuraCommands::class)
        }
    }
}
