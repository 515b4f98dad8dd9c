/*
 * Exposes OnoSDK's payment-terminal features to React Native and relays its terminal callbacks
 * back to JavaScript as device events, most carrying a map built by getTerminalMap. The React
 * methods check their arguments and hand work to OnoSDK or, for some Miura requests, to
 * BluetoothUtils. Results arrive later as listener callbacks, not as return values. Argument
 * errors reuse the startingConnectionErrorOccurred event, so JavaScript gets validation errors and
 * SDK connection errors on one channel.
 */
package com.melvavik.reactmodules

import android.content.Intent

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.terminal.TerminalListener
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.sdk.bluetooth.BluetoothUtils

import za.co.melvavik.BaseMainActivity

class TerminalBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    TerminalListener {

    override fun getName() = "TerminalBridge"

    /**
     * Registering as OnoSDK's terminal listener is what routes its callbacks into this object;
     * React Native calls initialize after creating the module.
     */
    override fun initialize() {
        super.initialize()
        OnoSDK.setTerminalListener(this)
    }

    /**
     * A null terminal yields an empty map, so currentTerminalUpdated emits an empty map when there
     * is no current terminal; enum fields are sent as their toString text.
     */
    private fun getTerminalMap(terminal: Terminal?): WritableMap {

        val map = Arguments.createMap()

        terminal?.let {
            map.putString("address", it.address)
            map.putString("serialNumber", it.serialNumber)
            map.putString("manufacturer", it.manufacturer.toString())
            map.putString("state", it.state.toString())
            map.putString("connectionType", it.connectionType.toString())
            map.putString("connectionError", it.connectionError)
            map.putString("statusMessage", it.statusMessage)
            map.putString("model", it.model.toString())
            map.putString("nativeSDK", "THRIVE")
            map.putBoolean("isPaired", it.isPaired)
            // requiresPairing is read from the manufacturer, so every terminal of one manufacturer
            // reports the same value.
            map.putBoolean("requiresPairing", it.manufacturer.requirePairing)
            // When terminalInfo is present, its model overwrites the model string written above. A
            // missing charging state becomes false and a missing battery level becomes -1, so -1
            // marks an unknown level.
            it.terminalInfo?.let { info ->
                map.putString("model", info.model)
                map.putString("firmwareVersion", info.firmwareVersion)
                map.putString("hardwareVersion", info.hardwareVersion)
                map.putBoolean("isCharging", info.isCharging ?: false)
                map.putInt("batteryPercentage", info.batteryPercentage ?: -1)
                map.putBoolean("forceUpgradeCheck", info.forceUpgradeCheck)
            }
        }

        return map
    }

    override fun pairingFailed(errorMessage: String) {

    }

    /**
     * The whole found set is sent each time, one nested terminal map per key; an empty input still
     * emits an empty map.
     */
    override fun foundTerminalsUpdated(foundTerminals: Map<String, Terminal>) {
        val map = Arguments.createMap()
        foundTerminals.forEach { (serialNumber, terminal) ->
            map.putMap(serialNumber, getTerminalMap(terminal))
        }

        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("foundTerminalsUpdated", map)
    }

    override fun terminalConnected(terminal: Terminal) {
        val map = Arguments.createMap()
        map.putMap(terminal.serialNumber, getTerminalMap(terminal))
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("terminalConnected", map)
    }

    override fun terminalDisconnected(serialNumber: String?) {
        val map = Arguments.createMap()
        // The serial number is both key and value; a null serial still emits the event with an
        // empty map.
        serialNumber?.let {
            map.putString(it, it)
        }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("terminalDisconnected", map)
    }

    @ReactMethod
    fun pairTerminal(address: String?, manufacturer: String?, forceUseOnoSdkOnly: Boolean = false) {
        // Both arguments must be present and the manufacturer must match a Manufacturer value, or
        // an error event is emitted instead. A Miura reader goes through BluetoothUtils unless
        // forceUseOnoSdkOnly is set; every other case goes to OnoSDK.
        if (address != null && manufacturer != null) {
            Manufacturer.valueOrNull(manufacturer)?.let { m ->
                if (m == Manufacturer.MIURA && !forceUseOnoSdkOnly) {
                    BluetoothUtils.getInstance().pairBluetoothReader(address, true)
                }
                else {
                    OnoSDK.pairTerminal(address, m)
                }
            } ?: startingConnectionErrorOccurred("Manufacturer required to connect terminal provided was Manufacturer: $manufacturer")
        } else {
            startingConnectionErrorOccurred("Address and manufacturer required to connect terminal provided was Manufacturer: $manufacturer, Address: $address")
        }
    }

    @ReactMethod
    fun connectTerminal(address: String?, manufacturer: String?, forceUseOnoSdkOnly: Boolean = true) {
        // Same checks and routing as pairTerminal, but forceUseOnoSdkOnly defaults to true, so a
        // Miura reader reaches pairBluetoothReader only when false is passed.
        if (address != null && manufacturer != null) {
            Manufacturer.valueOrNull(manufacturer)?.let { m ->
                if (m == Manufacturer.MIURA && !forceUseOnoSdkOnly) {
                    BluetoothUtils.getInstance().pairBluetoothReader(address, true)
                }
                else {
                    OnoSDK.connectTerminal(address, m)
                }
            } ?: startingConnectionErrorOccurred("Manufacturer required to connect terminal provided was Manufacturer: $manufacturer")
        } else {
            startingConnectionErrorOccurred("Address and manufacturer required to connect terminal provided was Manufacturer: $manufacturer, Address: $address")
        }
    }

    @ReactMethod
    fun disconnectTerminal() = OnoSDK.disconnectTerminal()

    @ReactMethod
    fun connectAnyAvailableTerminal() = OnoSDK.connectAnyAvailableTerminal()

    @ReactMethod
    fun askForTip(transactionAmountInCents: Double, currency: String) {
        // JavaScript numbers arrive as Double, and toLong drops any fraction, so 1250.9 becomes
        // 1250 cents.
        OnoSDK.askForTip(transactionAmountInCents.toLong(), currency)
    }

    override fun tipEntryFailed(errorMessage: String) {
        // Only this exact message counts as a merchant abort and is just logged. Any other failure
        // is reported as a tip of 0, so JavaScript gets tipEntered rather than a separate failure
        // event.
        if (errorMessage == "Tip request aborted by a merchant") {
            Logger.d(name, "Tip request aborted successfully")
        } else {
            tipEntered(0)
        }
    }

    override fun currentTerminalUpdated(terminal: Terminal?) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("currentTerminalUpdated", getTerminalMap(terminal))
    }

    /**
     * pairTerminal and connectTerminal also call this directly for bad arguments, so the payload
     * is always a plain message string.
     */
    override fun startingConnectionErrorOccurred(errorMessage: String) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("startingConnectionErrorOccurred", errorMessage)
    }

    override fun updateConnectingToAnyAvailableTerminal(connecting: Boolean) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("updateConnectingToAnyAvailableTerminal", connecting)
    }

    override fun tipEntered(tipAmountInCents: Int) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("tipEntered", tipAmountInCents)
    }

    override fun updateFinished(availableUpdate: AvailableUpdate, wasSuccessful: Boolean, errorMessage: String?) {
        val map = Arguments.createMap()
        map.putString("installation", availableUpdate.installation)
        map.putBoolean("wasSuccessful", wasSuccessful)
        // The key is added only for a non-null message, so a missing key marks no error.
        errorMessage?.let { map.putString("errorMessage", errorMessage) }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("updateFinished", map)
    }

    override fun terminalWithAddressNotFound(address: String) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("terminalWithAddressNotFound", address)
    }

    @ReactMethod
    fun showManagerSettings() {
        Logger.i(name, "showManagerSettings")
        val intent = Intent()
        intent.action = "com.melvavik.kozen.SETTINGS"
        // If BaseMainActivity.instance is null, nothing is launched; otherwise the result comes
        // back to that activity under SETTINGS_REQUEST_CODE.
        val activity = BaseMainActivity.instance
        activity?.startActivityForResult(intent, BaseMainActivity.SETTINGS_REQUEST_CODE)
    }

}
