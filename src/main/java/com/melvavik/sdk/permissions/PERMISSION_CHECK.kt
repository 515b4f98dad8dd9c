/*
 * Bit flags that callers OR together to choose which permissions to check.
 */
package com.melvavik.sdk.permissions

object PERMISSION_CHECK {
    const val BLUETOOTH = 1 shl 0  // 00000001
    const val LOCATION = 1 shl 4  // 00010000
    const val READ_PHONE_STATE = 1 shl 8
    const val ACCESS_NETWORK_STATE = 1 shl 12
}
