@file:JvmName("BluetoothStatusBindingKt")

package com.melvavik.payment_ui_sdk.presentation.binding.bluetooth

import com.melvavik.ono.common.bluetooth.enums.BluetoothState

fun BluetoothStatusBinding.isBluetoothOn(): Boolean = state == BluetoothState.STATE_ON

/**
 * Any state other than STATE_ON counts as off.
 */
fun BluetoothStatusBinding.isBluetoothOff(): Boolean = !isBluetoothOn()
