/*
 * Converts between byte arrays and lowercase hex strings, and computes a capped retry delay.
 */
package com.melvavik.ono.common.utils

import kotlin.math.pow

object OnoSdkUtils {
    fun byteArrayToHexString(byteArray: ByteArray): String =
        byteArray.toUByteArray().joinToString("") { it.toString(16).padStart(2, '0') }

    fun hexStringToByteArray(hexString: String): ByteArray = hexString.chunked(2)
        .map { it.toInt(16).toByte() }
        .toByteArray()

    /**
     * The delay doubles with each attempt: attempt 3 gives 8 seconds, attempt 7 gives 128, and any
     * attempt above 7 stays at 128.
     */
    fun rejectAttemptDelayInSecond(attempt: Int): Int {
        return if (attempt > 7) {
            128
        } else {
            2.0.pow(attempt).toInt()
        }
    }
}
