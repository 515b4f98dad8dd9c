/*
 * Stands in for a real Bluetooth service by answering each request with fixed actions built from a
 * seven-entry device list. Every result is dispatched synchronously inside the call, so a caller
 * sees all resulting actions before the method returns. Setting failPairingReason beforehand
 * forces pairing to fail.
 */
package com.melvavik.ono.common.bluetooth.service

import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.store.Action

class MockBluetoothService(dispatch: ((Action) -> Unit)) : BluetoothServiceProtocol(dispatch) {
    // region Constants
    val tag = "MockBluetoothService>"
    // endregion Constants

    // region Interface
    @Suppress("EmptyFunctionBlock")
    override fun initState() {
    }

    override fun enableBluetooth() {
        dispatch(BluetoothActions.StateChanged(BluetoothState.STATE_ON))
    }

    override fun startSearching() {
        // Emits a whole discovery in one call: DiscoveryStarted, then one DeviceDiscovered per
        // mock device in list order (address5 and address6 come before address4), then
        // DiscoveryFinished.
        dispatch(BluetoothActions.DiscoveryStarted())
        bluetoothDevices.forEach { dispatch(BluetoothActions.DeviceDiscovered(it)) }
        dispatch(BluetoothActions.DiscoveryFinished())
    }

    override fun stopSearching() {
        dispatch(BluetoothActions.DiscoveryFinished())
    }

    override fun fetchPairedDevices() {
        // Reports the mock devices as DeviceDiscovered, not DevicePaired, each with the default
        // bond state of its list entry.
        bluetoothDevices.forEach { dispatch(BluetoothActions.DeviceDiscovered(it)) }
    }

    override fun pairDevice(address: String) {
        // A non-null failPairingReason wins for any address. Otherwise a known address yields
        // DevicePaired: "mock:device:address2" gives the MPOS0123456789 entry copied with
        // STATE_PAIRED. An unknown address fails with a fixed message.
        dispatch(failPairingReason?.let {
            BluetoothActions.DevicePairingFailed(
                BluetoothDevice(address, "UNKNOWN DEVICE NAME", BluetoothBondState.STATE_NOT_PAIRED), it
            )
        } ?: bluetoothDevices.find { it.address == address }?.let {
            BluetoothActions.DevicePaired(it.copy(bondState = BluetoothBondState.STATE_PAIRED))
        } ?: BluetoothActions.DevicePairingFailed(
            BluetoothDevice(address, "UNKNOWN DEVICE NAME", BluetoothBondState.STATE_NOT_PAIRED),
            "MockBluetoothService: The specified address is not a part of mocked bluetooth devices"
        )
        )
    }

    override fun unpairDevice(address: String) {
        val deviceToReturn = bluetoothDevices.find { it.address == address }
        // Never succeeds. An unknown address gets a placeholder device with a null name, and
        // either way DevicePairingFailed is dispatched.
        val errorDevice = deviceToReturn ?: BluetoothDevice(address, null, BluetoothBondState.STATE_NOT_PAIRED)
        dispatch(BluetoothActions.DevicePairingFailed(errorDevice, "mock bluetooth service: unpairDevice"))
    }

    @Suppress("EmptyFunctionBlock")
    override fun showPairingDialog() {
    }

    override fun cancelPairing(address: String) {
        Logger.i(tag, "Cancel pairing for device: $address")
    }
    // endregion Interface

    var failPairingReason: String? = null

    companion object {
        val bluetoothDevices = listOf(
            BluetoothDevice("mock:device:address1", "0123456789"),
            BluetoothDevice("mock:device:address2", "MPOS0123456789"),
            BluetoothDevice("mock:device:address3", "YOCO-GO-3012345"),
            BluetoothDevice("mock:device:address5", "MIURA 456789"),
            BluetoothDevice("mock:device:address6",
                "YOCO-PRO-654321"),
            BluetoothDevice("mock:device:address4", "YOCO-LITE-123456"),
            BluetoothDevice("mock:device:address7", "PP1234567890")
        )
    }
}
