/*
 * Applies store actions to the Bluetooth slice of the store state and returns the next state
 * together with commands for the platform layer to run. consumeAction casts the incoming store
 * data, branches on the action type and delegates the pairing cases to private helpers. A search
 * request sets shouldSearch. If Bluetooth is off, it first asks to enable it, and the STATE_ON
 * branch starts discovery later. When discovery finishes, the machine restarts it until the search
 * count runs out. getBluetoothState reads this machine's entry back out of the whole store map.
 */
package com.melvavik.ono.common.bluetooth.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus
import com.melvavik.ono.common.bluetooth.models.BluetoothErrorDetails
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalCommands
import com.melvavik.ono.common.modules.terminal.enums.ConnectionType
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StateMachineResult
import com.melvavik.ono.common.store.StoreActions
import com.melvavik.ono.common.store.StoreData

object BluetoothStateMachine : StateMachine<BluetoothStateData> {

    override val name = "Bluetooth"
    /**
     * Starts off and not searching, with no devices and counter 0; timesToSearch 5 allows up to
     * five discovery runs per search request.
     */
    override val initialState = BluetoothStateData(BluetoothState.STATE_OFF, false, emptyList(), false, 0, 5)

    override fun consumeAction(storeData: StoreData, action: Action): StateMachineResult<BluetoothStateData> = castStoreData(storeData).let { state ->

        when(action) {

            is BluetoothActions.StateChanged -> {
                // Collects the commands issued by the STATE_ON branch; the other branches return
                // before using it.
                var commands = emptyList<Action>()
                when(action.state) {
                    BluetoothState.STATE_OFF, BluetoothState.STATE_TURNING_OFF -> {
                        // Turning off resets everything to initialState except the new radio
                        // state, so discovered devices, the search request and the counter are
                        // dropped, and the Bluetooth terminal connection is cleared with a
                        // disabled error.
                        commands = listOf(TerminalActions.TerminalConnectionTypeCleared(ConnectionType.BLUETOOTH, BluetoothErrorDetails.BluetoothDisabled(null)))
                        return StateMachineResult(initialState.copy(bluetoothState = action.state, isSearching = false), commands)
                    }

                    BluetoothState.STATE_ON -> {
                        // Paired devices are fetched only on the transition into STATE_ON, not on
                        // a repeated STATE_ON report.
                        if (state.bluetoothState != BluetoothState.STATE_ON) {
                            commands = commands + BluetoothCommands.FetchPairedDevices()
                        }
                        // This resumes a search requested while the radio was off, because
                        // StartSearching set shouldSearch before enabling Bluetooth.
                        if (state.shouldSearch) {
                            commands = commands + BluetoothCommands.StartDiscovering()
                        }
                        return StateMachineResult(state.copy(bluetoothState = action.state), commands)
                    }

                    else -> {
                        // Intermediate states such as turning on only record the new value and
                        // issue no commands.
                        return StateMachineResult(state.copy(bluetoothState = action.state))
                    }
                }
            }

            is StoreActions.InitialState -> {
                // On store startup, the state is kept as is and the platform is asked for its
                // current Bluetooth state.
                return StateMachineResult(state, commands = listOf(
                    BluetoothCommands.FetchInitialState())
                )
            }

            is BluetoothActions.DiscoveryStarted -> {
                // isSearching becomes true only when the platform reports that discovery started,
                // not when StartDiscovering is issued.
                return StateMachineResult(state.copy(isSearching = true))
            }

            is BluetoothActions.DiscoveryFinished -> {
                return run {
                    // Restart discovery until the allowed number of searches is used up
                    if (state.currentSearchTimeout + 1 < state.timesToSearch && state.shouldSearch) {
                        // With timesToSearch 5, finishes at counter 0, 1, 2 and 3 restart
                        // discovery; at 4, 4 + 1 < 5 fails, so there are five runs in total.
                        return@run StateMachineResult(
                            state.copy(currentSearchTimeout = state.currentSearchTimeout + 1),
                            listOf(BluetoothCommands.StartDiscovering())
                        )
                    } else {
                        // Resetting the counter to 0 gives the next search request the full number
                        // of runs; this branch is also taken as soon as StopSearching has cleared
                        // shouldSearch.
                        return@run StateMachineResult(state.copy(shouldSearch = false, isSearching = false, currentSearchTimeout = 0))
                    }
                }
            }

            is BluetoothActions.DeviceDiscovered -> {
                // Replaces any entry with the same address, so a device reported twice is listed once.
                val currentDevices = state.discoveredDevices.filter { it.address != action.discoveredDevice.address }
                // The new or updated entry goes to the end of the list, so a device that is
                // reported again moves to the last position.
                return StateMachineResult(state.copy(discoveredDevices = currentDevices + action.discoveredDevice))
            }

            is TerminalCommands.PairTerminal -> {
                // The terminal's pairing request becomes a PairDevice command for the terminal's
                // address, and the state stays unchanged.
                return pairDevice(state, action)
            }

            is BluetoothActions.DevicePaired -> {
                return devicePaired(state, action)
            }

            is BluetoothActions.DevicePairingFailed -> {
                return devicePairingFailed(state, action)
            }

            is TerminalActions.StartSearching -> {
                // A search that is already running is not restarted, and this branch issues no
                // commands.
                if(state.isSearching){
                    return StateMachineResult(state)
                }

                val newState = state.copy(shouldSearch = true)

                // The StateChanged STATE_ON branch continues the search once the radio is on.
                if (state.bluetoothState != BluetoothState.STATE_ON) {
                    return StateMachineResult(newState, listOf(BluetoothCommands.EnableBluetooth()))
                } else {
                    return StateMachineResult(newState, listOf(BluetoothCommands.FetchPairedDevices(), BluetoothCommands.StartDiscovering()))
                }
            }

            is TerminalActions.StopSearching -> {
               return run {
                   // Clearing shouldSearch is enough here, because it stops a later STATE_ON from
                   // starting discovery; while discovery runs, StopDiscovering is sent and
                   // isSearching stays true until DiscoveryFinished clears it.
                   if(!state.isSearching){
                       return@run StateMachineResult(state.copy(shouldSearch = false))
                   } else {
                       return@run StateMachineResult(state.copy(shouldSearch = false), listOf(
                               BluetoothCommands.StopDiscovering()))
                   }
                }
            }

            else -> {
                // Actions for other modules leave this slice unchanged and issue no commands.
                return StateMachineResult(state)
            }
        }
    }

    const val TAG = "OnoSDK> BluetoothModule> StateMachine>"

    private fun devicePairingFailed(
        state: BluetoothStateData,
        action: BluetoothActions.DevicePairingFailed
    ): StateMachineResult<BluetoothStateData> {

        // Swaps the stored entry for this address with the reported device, keeping one entry per
        // address as DeviceDiscovered does.
        val currentDevices = state.discoveredDevices.filter { it.address != action.unpairedDevice.address }
        return StateMachineResult(state.copy(discoveredDevices = currentDevices + action.unpairedDevice))
    }

    private fun devicePaired(
        state: BluetoothStateData,
        action: BluetoothActions.DevicePaired
    ): StateMachineResult<BluetoothStateData> {
        // Same replace-by-address update, using the device as reported after pairing.
        val currentDevices = state.discoveredDevices.filter { it.address != action.pairedDevice.address }
        return StateMachineResult(state.copy(discoveredDevices = currentDevices + action.pairedDevice))
    }

    private fun pairDevice(
        state: BluetoothStateData,
        action: TerminalCommands.PairTerminal
    ): StateMachineResult<BluetoothStateData> =
        StateMachineResult(state, listOf(BluetoothCommands.PairDevice(action.terminal.address)))

    fun getBluetoothState(state: Map<String, StoreData>): BluetoothStatus {
        // Looks up this machine's slice under the key "Bluetooth". The cast throws if the entry is
        // absent or holds another type.
        val bluetoothData = state[name] as BluetoothStateData
        return BluetoothStatus(bluetoothData.bluetoothState, bluetoothData.isSearching)
    }
}
