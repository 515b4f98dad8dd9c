/*
 * Holds fixed human-readable names for two Bluetooth pairing outcomes.
 */
package com.melvavik.ono.android.enums

object TrackingEventNames {
    val BT_PAIRING_FAILED = "Bluetooth pairing failed"
    val BT_ENTERED_BONDING_STATE = "Bluetooth pairing entered bonding state"

}
