/*
 * Declares every operation a terminal service must provide, as abstract members of a Dispatcher
 * built from the given dispatch function. They span connection and settings, key injection,
 * firmware and EMV updates, and the trade flow from doTrade through amount, PIN, EMV application
 * choice and ARPC submission. They also cover display messages and status checks. The class
 * declares no fields of its own, so any state lives in subclasses or in Dispatcher.
 */
package com.melvavik.ono.common.dspread.service

import com.melvavik.ono.common.dspread.service.qpos.IQposSDKService
import com.melvavik.ono.common.dspread.service.qpos.QposCommandType
import com.melvavik.ono.common.dspread.store.TransactionConfig
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PresentationMode
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

abstract class DspreadServiceProtocol(dispatch: (Action) -> Unit) : Dispatcher(dispatch) {

    abstract fun connectTerminal(address: String)
    abstract fun disconnect()
    abstract fun setBuzzerStatus(enableSound: Boolean)
    abstract fun setShutdownTime(shutdownTime: Int)
    abstract fun getTerminalInfo()
    abstract fun getTerminalId()
    abstract fun rkiFinished(wasSuccessful: Boolean, errorMessage: String?)
    abstract fun setMasterKey(keysData: SensitiveMap)
    abstract fun updateIPEK(keysData: SensitiveMap)
    abstract fun performUpdate(availableUpdate: AvailableUpdate)
    abstract fun getKeyCheckValues()
    abstract fun retrieveEmvConfigVersion()
    abstract fun updateEMV(emvApp: String, emvCapk: String)
    abstract fun doTrade(transaction: Transaction, transactionConfig: TransactionConfig, cardPromptMode: CardPromptMode, keyIndex: Int)
    abstract fun cancelTrade()
    abstract fun clearAllQposCommands()
    abstract fun checkTerminalStatus()
    /**
     * Takes a Long amount, while the terminal interfaces' setAmount takes String fields, so an
     * implementation has to convert it, together with the currency, before calling down.
     */
    abstract fun setAmount(amountInCents: Long, currency: OnoCurrency)
    abstract fun discardNFCBatchData(message: String)

    abstract fun requestPin(maskedPan: SensitiveString, timeout: Int, keyIndex: Int)
    abstract fun doEMV(presentationMode: PresentationMode)

    abstract fun setTime()

    abstract fun cancelOnEmvAppSelection()

    abstract fun submitEMVOption(emvOption: Int)
    /**
     * The command is typed on IQposSDKService and QposCommandType, so only queued terminal SDK
     * commands can be cleared this way.
     */
    abstract fun clearQposCommand(queueCommand: QueueCommand<IQposSDKService, QposCommandType>)
    abstract fun fetchNFCBatchData()

    /**
     * Only timeoutInSeconds may be null; maximumMessageTimeout and timeoutDelay must always be
     * given.
     */
    abstract fun showMessage(
        message: String,
        timeoutInSeconds: Int?,
        maximumMessageTimeout: Int,
        timeoutDelay: Int
    )

    abstract fun clearMessage()
    abstract fun resetQpos()
    /**
     * Takes a SensitiveString, while the SDK-level sendOnlineProcessResult takes a plain String,
     * so bridging the two needs the value as a String.
     */
    abstract fun submitAPRC(arpc: SensitiveString)
    abstract fun quickReset()

    abstract fun delayCheckTerminalStatus(delay: Long, statusCheckId: Int)

    /**
     * Checks whether a card is present on the reader.
     */
    abstract fun checkCardExists(delay: Long? = null)

    abstract fun reconnectAfterDelay(delay: Long, terminal: Terminal)
}
