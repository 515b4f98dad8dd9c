/*
 * Bundles the Bluetooth pieces into an OnoSDKModule: one command driver wrapping the given
 * service, the BluetoothStateMachine object as the only state machine, and store listeners taken
 * from the shared helper.
 */
package com.melvavik.ono.common.bluetooth

import com.melvavik.ono.common.OnoSDKModule
import com.melvavik.ono.common.bluetooth.service.BluetoothServiceProtocol
import com.melvavik.ono.common.bluetooth.store.BluetoothCommandDriver
import com.melvavik.ono.common.bluetooth.store.BluetoothStateMachine
import com.melvavik.ono.common.store.CommandDriver
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.store.StoreListener

class BluetoothModule(bluetoothService: BluetoothServiceProtocol) : OnoSDKModule {

    override val commandDrivers: List<CommandDriver> = listOf(BluetoothCommandDriver(bluetoothService))

    override val stateMachines: List<StateMachine<StoreData>> = listOf(BluetoothStateMachine)

    /**
     * Read once when the module is built from the singleton helper, so store updates reach
     * whichever BluetoothListener is later set through OnoSDKBluetooth.setListener.
     */
    override val storeListeners: List<StoreListener> = OnoSDKBluetooth.listener.storeListeners

}
