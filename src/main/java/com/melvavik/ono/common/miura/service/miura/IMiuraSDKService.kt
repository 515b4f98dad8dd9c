package com.melvavik.ono.common.miura.service.miura

import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.queue.ISDKService

/**
 * Specifies the platform-specific interface methods that should be implemented by the Miura service.
 *
 */
interface IMiuraSDKService: ISDKService {

    // region General Functions

    /**
     * Get a service description for the Miura service
     *
     * @return unique ID Miura service
     */
    override val tag: String

    // endregion

    // region Session Functions

    /**
     * Open a BLE session with a Miura device and connect to it.
     *
     * @param serialNumber
     * @param address
     */
    fun openSession(serialNumber: String, address: String)

    /**
     * Close an open session.
     *
     */
    fun closeSession()

    /**
     * Reset the device and reconnect.
     *
     * @param onReconnect
     * @param onDisconnected
     */
    fun hardResetAndReconnectDevice(onReconnect: () -> Unit, onDisconnected: () -> Unit)

    /**
     * Register listeners to devices.
     */
    fun registerEventHandlers()

    /**
     * Unregister device connection listeners.
     */
    fun unregisterDeviceConnectionListeners()

    // endregion

    // region Device Information

    /**
     * Set connector property on device.
     */
    fun setConnector(terminalAddress: String)

    /**
     * Get the name identifier of the Miura device.
     *
     * @return name identifier of the Miura device
     */
    fun getDeviceName(): String?

    /**
     * Get device battery status.
     */
    fun getBatteryStatus()

    /**
     * Get device-specific capabilities such as supported encryption types.
     */
    fun getDeviceCapabilities()

    /**
     * Get all PED files from the Miura device.
     */
    fun getDeviceP2PEFiles()

    /**
     * Get status of PED keys and ROMSIG.
     */
    fun getP2PEStatus(isKeyInjectionVerification: Boolean)

    /**
     * Get PED element configurations.
     */
    fun getPEDConfig()

    /**
     * Get software information from the Miura device.
     */
    fun getSoftwareInfo()

    /**
     * Get Bluetooth information from the Miura device.
     */
    fun getBluetoothInfo()

    // endregion

    // region Transaction Functions

    /**
     * Start a contact transaction on Miura POI terminal.
     *
     * @param displayMessage
     * @param cardPresentationMode
     * @param timeoutMillis
     */
    fun startContactTransaction(displayMessage: OnoMiuraText, cardPresentationMode: CardPromptMode, timeoutMillis: Long)

    /**
     * Start a contactless transaction on Miura POI terminal.
     *
     * @param transactionAmount
     * @param currencyCode
     * @param cardPresentationMode
     */
    fun startContactlessTransaction(transactionAmount: Int, currencyCode: Int, cardPresentationMode: CardPromptMode)

    /**
     * Report the card status for the given command.
     *
     * @param status
     * @param commandType
     */
    fun cardStatus(status: Boolean, commandType: MiuraCommandType)

    /**
     * Send the EMV related data (EMV signing) to the POI for the transaction.
     *
     * @param transactionAmount
     * @param transactionCurrency
     */
    fun doEMV(transactionAmount: Long, transactionCurrency: OnoCurrency)

    /**
     * Send ARPC string to the POI for processing.
     *
     * @param arpc
     */
    fun processARPC(arpc: SensitiveString)

    /**
     * Request the PIN entry on the current customer-facing device.
     *
     * @param transactionAmount
     * @param transactionCurrency
     * @param onoMiuraCardData
     * @param topLineLabel
     */
    fun askForPin(transactionAmount: Long, transactionCurrency: OnoCurrency, onoMiuraCardData: OnoMiuraCardData, topLineLabel: String)

    /**
     * Cancel ongoing transactions.
     *
     * @param errorDetails
     * @param finalizeTransaction
     */
    fun abortTransaction(errorDetails: ErrorDetails, finalizeTransaction: Boolean)

    /**
     * Maintain terminal state after completing transaction.
     *
     */
    fun transactionCompleted()

    // endregion

    // region Misc Functions

    /**
     * Upload the keys to the POI terminal.
     *
     */
    fun injectKeys(keyInjectionDataMap: SensitiveMap)

    /**
     * Provide menu (i.e. Ready to Accept Payment)
     * or a message which remains until dismissed or transaction starts.
     *
     * @param miuraText
     * @param clearCommandAfterExecution
     */
    fun displayText(miuraText: OnoMiuraText, clearCommandAfterExecution: MiuraCommandType)

    /**
     * Show the prompt for the tip amount.
     *
     * @param topLinePromptIndex
     * @param secondLinePromptIndex
     * @param thirdLinePromptIndex
     * @param maxNumIntDigits
     * @param numFractalDigits
     * @param numberPlaceHolder
     */
    fun askForTipAmount(topLinePromptIndex: Int, secondLinePromptIndex: Int, thirdLinePromptIndex: Int, maxNumIntDigits: Int, numFractalDigits: Int, numberPlaceHolder: String)

    /**
     * Ask the user whether they want to tip.
     *
     * @param promptMessage
     */
    fun doYouWantToTipPrompt(promptMessage: OnoMiuraText)

    /**
     * Enable the keypad.
     *
     */
    fun enableKeypad()

    /**
     * Pass firmware update data to the Miura device.
     *
     * @param availableUpdate
     * @param downloadedFiles
     * @param os
     */
    fun performUpdate(availableUpdate: AvailableUpdate, downloadedFiles: Map<String, ByteArray?>, os: OnoMiuraOS?)

    // endregion
}
