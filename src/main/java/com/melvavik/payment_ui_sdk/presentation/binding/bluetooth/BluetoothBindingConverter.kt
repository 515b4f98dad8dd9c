/*
 * Builds a fresh BluetoothStatusBinding from a BluetoothStatus by copying its state.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.bluetooth

import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.listeners.BluetoothStatus

object BluetoothBindingConverter {

    fun fromData(bluetoothStatus: BluetoothStatus): BluetoothStatusBinding =
        BluetoothStatusBinding().also {
            // Matched by name; valueOf throws IllegalArgumentException when no BluetoothState
            // constant has it.
            it.state = BluetoothState.valueOf(bluetoothStatus.state.name)
        }
}
