/*
 * Immutable snapshot of Bluetooth store state: radio state, pending search request, devices found
 * so far, discovery flag and discovery-restart counter with its limit.
 */
package com.melvavik.ono.common.bluetooth.store

import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.store.StoreData

data class BluetoothStateData(
    val bluetoothState: BluetoothState,
    val shouldSearch: Boolean,
    val discoveredDevices: List<BluetoothDevice>,
    val isSearching: Boolean,
    val currentSearchTimeout: Int,
    val timesToSearch: Int
) : StoreData
