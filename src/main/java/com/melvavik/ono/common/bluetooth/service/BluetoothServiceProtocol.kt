/*
 * Declares the Bluetooth operations a command driver can invoke. Every method returns Unit, so an
 * implementation reports outcomes only by dispatching actions through the callback handed to
 * Dispatcher.
 */
package com.melvavik.ono.common.bluetooth.service

import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Dispatcher

abstract class BluetoothServiceProtocol(dispatch: ((Action) -> Unit)) : Dispatcher(dispatch) {

    // region Interface
    abstract fun initState()

    abstract fun enableBluetooth()

    abstract fun startSearching()
    abstract fun stopSearching()

    abstract fun fetchPairedDevices()

    abstract fun pairDevice(address: String)

    abstract fun unpairDevice(address: String)
    
    abstract fun showPairingDialog()

    abstract fun cancelPairing(address: String)
    // endregion Interface
}
