/*
 * Translates Bluetooth commands from the store into calls on whichever BluetoothServiceProtocol
 * implementation it was given, such as the mock service. It dispatches nothing itself: outcomes
 * return to the store as actions the service dispatches, and commands that carry an address pass
 * it through unchanged.
 */
package com.melvavik.ono.common.bluetooth.store

import com.melvavik.ono.common.bluetooth.service.BluetoothServiceProtocol
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

/**
 * Holds one service for its lifetime, so switching between real and mock behaviour means
 * constructing the driver with a different service.
 */
class BluetoothCommandDriver(private val bluetoothService: BluetoothServiceProtocol) : CommandDriver() {
    override fun receiveCommand(command: Command) {
        // A command that matches no branch, including any that isn't a BluetoothCommands type,
        // falls to the else branch and is ignored without error.
        when (command) {
            is BluetoothCommands.EnableBluetooth -> bluetoothService.enableBluetooth()
            is BluetoothCommands.StartDiscovering -> bluetoothService.startSearching()
            is BluetoothCommands.FetchPairedDevices -> bluetoothService.fetchPairedDevices()
            is BluetoothCommands.StopDiscovering -> bluetoothService.stopSearching()
            is BluetoothCommands.FetchInitialState -> bluetoothService.initState()
            is BluetoothCommands.AbortDevicePairing -> bluetoothService.cancelPairing(command.address)
            is BluetoothCommands.PairDevice -> bluetoothService.pairDevice(command.address)
            is BluetoothCommands.UnpairDevice -> bluetoothService.unpairDevice(command.address)
            else -> {}
        }
    }
}
