/*
 * Status kinds whose string value equals the constant's own name, returned by value() and
 * toString().
 */
package com.melvavik.printing.models.enums

public enum class PrinterStatusType(val value: String) {
    CONNECTED("CONNECTED"),
    DISCONNECTED("DISCONNECTED"),
    ERROR("ERROR");

    fun value(): String {
        return value
    }

    override fun toString(): String {
        return value
    }

    companion object
}
