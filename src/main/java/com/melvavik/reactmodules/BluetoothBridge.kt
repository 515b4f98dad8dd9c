/*
 * Exposes Bluetooth reader controls to React Native and pushes reader events back to JavaScript.
 * JS calls are forwarded to OnoSDK, OnoSDKBluetooth or the BluetoothUtils singleton. Results come
 * back asynchronously through the BluetoothListener callback or through Otto bus events. Those
 * results are turned into WritableMaps and emitted on the device event emitter. initialize() must
 * register the bridge before any event can arrive, and onCatalystInstanceDestroy() undoes both
 * registrations.
 */
package com.melvavik.reactmodules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.squareup.otto.Subscribe
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.OnoSDKBluetooth
import com.melvavik.ono.common.bluetooth.listeners.BluetoothListener
import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.ono.common.logging.Logger
import com.melvavik.sdk.bluetooth.BluetoothUtils
import com.melvavik.sdk.bluetooth.PaymentDevice
import com.melvavik.sdk.bluetooth.PayworksBluetoothStatus

class BluetoothBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), BluetoothListener {

    val TAG = "Register> BluetoothBridge>"

    override fun getName(): String {
        return "BluetoothBridge"
    }

    /**
     * Registers the bridge as both the SDK status listener and an Otto bus subscriber. Without the
     * bus registration, discoveredDevice is never called.
     */
    override fun initialize() {
        super.initialize()
        OnoSDKBluetooth.setListener(this)
        BluetoothUtils.getInstance().bus.register(this)
    }

    override fun onCatalystInstanceDestroy() {
        BluetoothUtils.getInstance().bus.unregister(this)
        // Clears the SDK listener only when it still points at this bridge, so a listener set by
        // another instance is left in place.
        if (OnoSDKBluetooth.listener.listener === this) OnoSDKBluetooth.listener.listener = null
        super.onCatalystInstanceDestroy()
    }

    @ReactMethod
    fun enableBluetooth() {
        OnoSDKBluetooth.enableBluetooth()
    }

    @ReactMethod
    fun startBluetoothDiscovery() {
        OnoSDK.searchForTerminals()
    }

    @ReactMethod
    fun cancelBluetoothDiscovery() {
        OnoSDK.stopSearchingForTerminals()
    }

    @ReactMethod
    fun requestReaderState() {
        BluetoothUtils.getInstance().getBluetoothState()
    }

    @ReactMethod
    fun pairBluetoothDevice(address: String, unpairOtherDevices: Boolean) {
        BluetoothUtils.getInstance().pairBluetoothReader(address, unpairOtherDevices)
    }

    @ReactMethod
    fun unPairBluetoothDevice(address: String) {
        BluetoothUtils.getInstance().cancelPairing(address)
    }



    //BluetoothListener
    override fun bluetoothStatusUpdated(bluetoothStatus: BluetoothStatus) {
        // Emits bluetoothStatusUpdated with the toString() text of state and the isSearching flag.
        val writableMap = Arguments.createMap()
        writableMap.putString("state", bluetoothStatus.state.toString())
        writableMap.putBoolean("isSearching", bluetoothStatus.isSearching)
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("bluetoothStatusUpdated", writableMap)
    }

    private fun toWritableMap(bluetoothStatus: PayworksBluetoothStatus): WritableMap {
        val map = Arguments.createMap()
        map.putInt("timeoutCount", bluetoothStatus.discoveryTimeoutCount)
        map.putBoolean("isBluetoothEnabled", bluetoothStatus.isBluetoothEnabled)
        map.putBoolean("hasPairedPaymentDevice", bluetoothStatus.hasPairedPaymentDevice)
        return map
    }

    private fun toWritableMap(paymentDevice: PaymentDevice): WritableMap {
        val map = Arguments.createMap()
        map.putString("serialNumber", paymentDevice.serialNumber)
        map.putString("address", paymentDevice.address)
        // Null pairing flags are reported as false, so JavaScript always receives a boolean for
        // isPaired and isPairing.
        map.putBoolean("isPaired", paymentDevice.isPaired() ?: false)
        map.putBoolean("isPairing", paymentDevice.isPairing() ?: false)
        map.putBoolean("wasRemoved", paymentDevice.wasRemoved)
        // hasReader and hasPayment are sent as fixed false values, whatever the device.
        map.putBoolean("hasReader", false)
        map.putBoolean("hasPayment", false)
        map.putBoolean("isAvailableForReader", paymentDevice.isAvailableForReader()!!)
        return map
    }

    /**
     * The Otto bus calls this for each posted PaymentDevice once initialize() has registered this
     * bridge. Each discovery becomes one paymentDevice event.
     */
    @Subscribe fun discoveredDevice(paymentDevice: PaymentDevice) {
        val writableMap = toWritableMap(paymentDevice)
        Logger.i(TAG, "YocoPaymentSDK> BluetoothUtils> paymentDevice was discovered")
        reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("paymentDevice", writableMap)
    }

}
