/*
 * Public entry point that holds one shared listener helper and sends Bluetooth commands through
 * the SDK dispatch.
 */
package com.melvavik.ono.common.bluetooth

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.listeners.BluetoothListener
import com.melvavik.ono.common.bluetooth.listeners.BluetoothListenerHelper
import com.melvavik.ono.common.bluetooth.store.BluetoothCommands

object OnoSDKBluetooth {

    val listener: BluetoothListenerHelper = BluetoothListenerHelper()

    fun setListener(bluetoothListener: BluetoothListener) {
        listener.listener = bluetoothListener
    }

    fun enableBluetooth() {
        // The dispatch is fetched on every call, tagged with this caller name, and a new
        // EnableBluetooth command is sent each time.
        val dispatch = OnoSDK.getDispatch("OnoSDKBluetooth")
        dispatch(BluetoothCommands.EnableBluetooth())
    }
}
