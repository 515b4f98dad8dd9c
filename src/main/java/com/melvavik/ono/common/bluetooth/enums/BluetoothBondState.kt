/*
 * Pairing stage of a device, from not paired through pairing to paired.
 */
package com.melvavik.ono.common.bluetooth.enums

enum class BluetoothBondState {
    STATE_NOT_PAIRED,
    STATE_PAIRING,
    STATE_PAIRED;
}
