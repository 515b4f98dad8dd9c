/*
 * Turns store commands into calls on the injected DspreadServiceProtocol. receiveCommand matches
 * the incoming Command against the known subtypes and forwards that command's payload fields as
 * arguments to one service method. The driver keeps no state of its own, so call order, timing and
 * device state are handled by the service and by whatever dispatches the commands. Terminal RKI
 * outcomes are routed through the same switch as the card reader commands.
 */
package com.melvavik.ono.common.dspread.store

import com.melvavik.ono.common.dspread.service.DspreadServiceProtocol
import com.melvavik.ono.common.dspread.store.DspreadCommands.*
import com.melvavik.ono.common.modules.terminal.TerminalCommands.RkiError
import com.melvavik.ono.common.modules.terminal.TerminalCommands.RkiSuccessful
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

/**
 * Holds only the service reference given at construction, and every command is forwarded to that
 * one instance.
 */
class DspreadCommandDriver(private val dspreadService: DspreadServiceProtocol) : CommandDriver() {

	/**
	 * With an expression body, the value of the when is what the method returns. RkiError and
	 * RkiSuccessful, imported from the terminal commands, both end in rkiFinished: an error passes
	 * false with the error's userDescription, and success passes true with null. Any other Command
	 * falls to else, which does nothing, so a newly added command type needs its own branch here
	 * or it is dropped silently.
	 */
	override fun receiveCommand(command: Command) = when(command) {
		is ConnectQpos -> dspreadService.connectTerminal(command.address)
		is ReconnectAfterDelay -> dspreadService.reconnectAfterDelay(command.delay, command.terminal)
		is SetBuzzerStatus -> dspreadService.setBuzzerStatus(command.enableSound)
		is SetShutdownTime -> dspreadService.setShutdownTime(command.shutdownTime)
		is GetQposInfo -> dspreadService.getTerminalInfo()
		is DelayCheckTerminalStatus -> dspreadService.delayCheckTerminalStatus(command.delay, command.statusCheckId)
		is CheckTerminalStatus -> dspreadService.checkTerminalStatus()
		is GetQposId -> dspreadService.getTerminalId()
		is QuickResetQpos -> dspreadService.quickReset()
		is Disconnect -> dspreadService.disconnect()
		is DoTrade -> dspreadService.doTrade(command.transaction, command.transactionConfig, command.cardPresentationMode, command.keyIndex)
		is SetAmount -> dspreadService.setAmount(command.transactionAmountInCents, command.currency)
		is RequestPin -> dspreadService.requestPin(command.maskedPan, command.timeout, command.keyIndex)
		is DoEMV -> dspreadService.doEMV(command.presentationMode)
		is SetTime -> dspreadService.setTime()
		is SubmitEMVOption -> dspreadService.submitEMVOption(command.emvOption)

		is FetchNFCBatchData -> dspreadService.fetchNFCBatchData()
		is DiscardNFCBatchData -> dspreadService.discardNFCBatchData(command.message)

		is SubmitARPC -> dspreadService.submitAPRC(command.arpc)

		is CheckCardExists -> dspreadService.checkCardExists(command.delay)
		is CancelTrade -> dspreadService.cancelTrade()
		is ShowMessage -> dspreadService.showMessage(command.message, command.timeoutInSeconds, command.maximumMessageTimeout, command.timeoutDelay)
		is ClearMessage -> dspreadService.clearMessage()
		is CancelEmvAppSelection -> dspreadService.cancelOnEmvAppSelection()

		is ResetQpos -> dspreadService.resetQpos()
		is ClearQposCommand -> dspreadService.clearQposCommand(command.command)
		is ClearAllQposCommands -> dspreadService.clearAllQposCommands()

		is PerformUpdate -> dspreadService.performUpdate(command.availableUpdate)
		is PerformEMVAppUpdate -> dspreadService.updateEMV(command.emvAppString, command.emvCapkString)
		is RetrieveLatestEMVUpdatePerformed -> dspreadService.retrieveEmvConfigVersion()

		is GetKeyCheckValues -> dspreadService.getKeyCheckValues()
		is SetMasterKey -> dspreadService.setMasterKey(command.keysData)
		is UpdateIPEK -> dspreadService.updateIPEK(command.keysData)

		is RkiError -> dspreadService.rkiFinished(false, command.errorDetails.userDescription)
		is RkiSuccessful -> dspreadService.rkiFinished(true, null)

		else -> {}
	}
}
