/*
 * Wraps bytes so that printing hides them while equality and hashing still use their content.
 */
package com.melvavik.ono.common.models

class SensitiveByteArray(@Transient val byteArray: ByteArray) {

    /**
     * n is drawn from 2..11, and the range 1..n has n elements, so 2 to 11 asterisks print
     * regardless of the array's size.
     */
    override fun toString() = (1..(2..11).random()).joinToString(separator = "") { "*" }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SensitiveByteArray) return false

        if (!byteArray.contentEquals(other.byteArray)) return false

        return true
    }

    override fun hashCode(): Int {
        return byteArray.contentHashCode()
    }
}
