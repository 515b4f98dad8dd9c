/*
 * Names the requests the command driver turns into Bluetooth service calls. Only the three
 * commands that carry an address are data classes compared by address; the others keep identity
 * equality, so two separate instances never compare equal.
 */
package com.melvavik.ono.common.bluetooth.store

import com.melvavik.ono.common.store.Command

sealed class BluetoothCommands {

    // region Interface
    class EnableBluetooth : Command.LoggedOnDebugOnlyFullContent()

    class StartDiscovering : Command.LoggedOnDebugOnlyFullContent()

    class StopDiscovering : Command.LoggedOnDebugOnlyFullContent()

    class FetchPairedDevices : Command.LoggedOnDebugOnlyFullContent()

    class FetchInitialState : Command.LoggedOnDebugOnlyFullContent()

    data class PairDevice(val address: String) : Command.LoggedOnDebugOnlyFullContent()

    data class UnpairDevice(val address: String) : Command.LoggedOnDebugOnlyFullContent()

    data class AbortDevicePairing(val address: String) : Command.LoggedOnDebugOnlyFullContent()
    // endregion Interface
}
