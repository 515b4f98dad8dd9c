package com.melvavik.ono.common.miura.service

import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.IMiuraSDKService
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.queue.QueueCommand
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

/**
 * Service protocol for communication with Miura devices.
 */

abstract class OnoMiuraServiceProtocol(
    dispatch: (Action) -> Unit
) : Dispatcher(dispatch) {

    // region Initialization Functions

    /**
     * Clear all commands from the queue.
     */
    abstract fun clearAllCommandFromQueue(reason: String)

    /**
     * Remove the given command from the queue.
     */
    abstract fun clearCommandFromQueue(command: QueueCommand<IMiuraSDKService, MiuraCommandType>)

    /**
     * Unregister device connection listeners.
     */
    abstract fun unregisterDeviceConnectionListeners()

    /**
     * Enable card data events.
     */
    abstract fun enableCardDataEvents()

    /**
     * Connect to a terminal.
     *
     * @param terminal The [Terminal] to connect to
     */
    abstract fun connect(terminal: Terminal)

    /**
     * Close an open session.
     */
    abstract fun disconnect()

    /**
     * Reset the device and reconnect.
     *
     * @param dispatchOnReconnect The action list to dispatch on successful reconnection
     * @param dispatchOnDisconnected The action list to dispatch when the device has disconnected
     */
    abstract fun hardResetAndReconnectDevice(
        dispatchOnReconnect: List<Action>,
        dispatchOnDisconnected: List<Action>
    )

    /**
     * Set the terminal to available state after a delay.
     */
    abstract fun delaySetTerminalAvailable(terminal: Terminal)

    /**
     * Get the device battery status after a delay.
     *
     * @param delayInSeconds
     */
    abstract fun delayGetDeviceBatteryStatus(delayInSeconds: Int)

    // endregion

    // region Device Information Functions

    /**
     * Get key check values (KCV) of all keys within the current PED configuration.
     */
    abstract fun getKeyCheckValues()

    /**
     * Get all PED files from the Miura device.
     */
    abstract fun getDeviceP2PEFiles()

    /**
     * Get device battery status.
     */
    abstract fun getBatteryStatus()

    /**
     * Get device-specific capabilities such as supported encryption types.
     */
    abstract fun getDeviceCapabilities()

    /**
     * Get status of PED keys and ROMSIG.
     *
     * @param isKeyInjectionVerification
     */
    abstract fun getP2PEStatus(isKeyInjectionVerification: Boolean)

    /**
     * Get PED element configurations.
     */
    abstract fun getPEDConfig()

    /**
     * Get software information from the Miura device.
     */
    abstract fun getSoftwareInfo()

    /**
     * Get Bluetooth information from the Miura device.
     */
    abstract fun getBluetoothInfo()

    // endregion

    // region Card Presentation Functions

    /**
     * Begin a transaction.
     *
     * @param transactionAmount
     * @param transactionCurrency
     * @param cardPresentationMode
     */
    abstract fun startTransaction(
        transactionAmount: Long,
        transactionCurrency: OnoCurrency,
        cardPresentationMode: CardPromptMode,
    )

    /**
     * Send the EMV related data (EMV signing) to the POI for the transaction.
     */
    abstract fun doEMV(transactionAmount: Long, transactionCurrency: OnoCurrency)

    /**
     * Send ARPC string to the POI for processing.
     */
    abstract fun processARPC(arpc: SensitiveString)

    /**
     * Request the PIN entry on the current customer-facing device.
     *
     * @param transactionAmount Transaction amount
     * @param transactionCurrency Transaction currency
     * @param onoMiuraCardData Info of card being used
     * @param topLineLabel Label shown on the top line
     */
    abstract fun askForPin(
        transactionAmount: Long,
        transactionCurrency: OnoCurrency,
        onoMiuraCardData: OnoMiuraCardData,
        topLineLabel: String,
    )

    /**
     * Cancel ongoing transactions.
     */
    abstract fun abortTransaction(
        errorDetails: ErrorDetails,
        finalizeTransaction: Boolean
    )

    /**
     * Maintain terminal state after completing transaction.
     */
    abstract fun transactionCompleted()

    // endregion

    // region Keypad, Text Display, and Tipping Functions

    /**
     * Upload the keys to the POI terminal.
     */
    abstract fun injectKeys(keyInjectionDataMap: SensitiveMap)

    /**
     * Enable the keypad.
     */
    // KEYPAD
    abstract fun enableKeypad()

    /**
     * Provide menu (i.e. Ready to Accept Payment)
     * or a message which remains until dismissed or transaction starts.
     */
    abstract fun displayText(miuraText: OnoMiuraText)

    /**
     * Show the default Miura idle screen.
     */
    abstract fun idleSession(miuraText: OnoMiuraText)

    /**
     * Show the idle screen text after the given amount of time.
     */
    abstract fun showIdleTextAfterMillis(timeMillis: Long)

    /**
     * Show the tip number entry prompt.
     */
    abstract fun askForTipAmount(topLinePromptIndex: Int, secondLinePromptIndex: Int, thirdLinePromptIndex: Int, maxNumIntDigits: Int, numFractalDigits: Int, numberPlaceHolder: String)

    /**
     * Ask the user whether they want to tip.
     */
    abstract fun doYouWantToTipPrompt(promptMessage: OnoMiuraText)

    // endregion

    // region Firmware-related Functions

    /**
     * Pass firmware update data to the Miura device.
     */
    abstract fun performUpdate(availableUpdate: AvailableUpdate, os: OnoMiuraOS?)

    /**
     * RKI update finished.
     */
    abstract fun rkiFinished(
        wasSuccessful: Boolean,
        errorMessage: String?
    )

    // endregion
}
