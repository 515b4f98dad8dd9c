/*
 * A device with a required address and optional name, defaulting to not paired with no identifier.
 */
package com.melvavik.ono.common.bluetooth.models

import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState

data class BluetoothDevice(
    val address: String,
    val name: String?,
    val bondState: BluetoothBondState = BluetoothBondState.STATE_NOT_PAIRED,
    val identifier: String? = null,
)
