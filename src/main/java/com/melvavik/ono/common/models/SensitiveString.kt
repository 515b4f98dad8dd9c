/*
 * Wraps a string so that printing shows only a few asterisks while comparison still uses the real
 * value.
 */
package com.melvavik.ono.common.models

/**
 * Sensitive value that is not shown in the 'toString'
 */
class SensitiveString(@Transient val value: String){
    /**
     * For a 10-character value, 10 % 8 + 3 = 5, so 2 to 5 asterisks print. The count is at most 10
     * for any length.
     */
    override fun toString() = (1..(2..(value.length % 8 + 3)).random()).joinToString(separator = "") { "*" }

    fun isBlank(): Boolean = value.isBlank()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SensitiveString) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }
}
