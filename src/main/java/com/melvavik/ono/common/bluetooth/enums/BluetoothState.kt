/*
 * Adapter power states, including both transition states and an UNKNOWN value.
 */
package com.melvavik.ono.common.bluetooth.enums

enum class BluetoothState {
    STATE_OFF,
    STATE_TURNING_ON,
    STATE_ON,
    STATE_TURNING_OFF,
    UNKNOWN;
}
