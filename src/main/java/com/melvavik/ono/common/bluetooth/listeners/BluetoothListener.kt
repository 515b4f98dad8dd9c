/*
 * Callback contract for receiving each BluetoothStatus the SDK pushes.
 */
package com.melvavik.ono.common.bluetooth.listeners

interface BluetoothListener {
    fun bluetoothStatusUpdated(bluetoothStatus: BluetoothStatus)
}
