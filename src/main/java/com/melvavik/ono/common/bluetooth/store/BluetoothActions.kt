/*
 * Lists the actions a Bluetooth service dispatches to report state, discovery and pairing results.
 * The sealed class only groups them: each nested type subclasses
 * Action.LoggedOnDebugOnlyFullContent rather than BluetoothActions, so type checks against
 * BluetoothActions do not match these actions.
 */
package com.melvavik.ono.common.bluetooth.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.store.Action

sealed class BluetoothActions {
    data class StateChanged(val state: BluetoothState) : Action.LoggedOnDebugOnlyFullContent()

    class DiscoveryStarted : Action.LoggedOnDebugOnlyFullContent()

    class DiscoveryFinished : Action.LoggedOnDebugOnlyFullContent()

    data class DeviceDiscovered(val discoveredDevice: BluetoothDevice) : Action.LoggedOnDebugOnlyFullContent()

    data class DevicePaired(val pairedDevice: BluetoothDevice) : Action.LoggedOnDebugOnlyFullContent()

    /**
     * The mock service also dispatches this for an unpair request, with reason holding the
     * explanation text.
     */
    data class DevicePairingFailed(val unpairedDevice: BluetoothDevice, val reason: String) :
        Action.LoggedOnDebugOnlyFullContent()

    data class DeviceIsPairing(val device: BluetoothDevice) : Action.LoggedOnDebugOnlyFullContent()

    data class UnpairingDevice(val deviceAddress: String) : Action.LoggedOnDebugOnlyFullContent()

    data class DeviceConnected(val device: BluetoothDevice) : Action.LoggedOnDebugOnlyFullContent()
}
