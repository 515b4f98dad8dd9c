/*
 * Bridges store changes to the app: a store listener selects the Bluetooth state from store data
 * and forwards it, posted to the main thread, to the optional app listener.
 */
package com.melvavik.ono.common.bluetooth.listeners

import com.melvavik.ono.common.bluetooth.store.BluetoothStateMachine
import com.melvavik.ono.common.dispatchOnMain
import com.melvavik.ono.common.store.StoreListener

class BluetoothListenerHelper : BluetoothListener {

    var listener: BluetoothListener? = null
    /**
     * The cast requires the selected value to be a BluetoothStatus, or it throws.
     */
    val storeListeners: List<StoreListener> = listOf(StoreListener({ BluetoothStateMachine.getBluetoothState(it) }) { bluetoothStatus ->
        bluetoothStatusUpdated(bluetoothStatus as BluetoothStatus)
    })

    override fun bluetoothStatusUpdated(bluetoothStatus: BluetoothStatus) {
        dispatchOnMain {
            listener?.bluetoothStatusUpdated(bluetoothStatus)
        }
    }

}
