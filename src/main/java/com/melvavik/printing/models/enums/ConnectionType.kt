/*
 * Connection types, each carrying a short string tag such as "TCP:" that both value() and
 * toString() return.
 */
package com.melvavik.printing.models.enums

public enum class ConnectionType(val value: String) {
    TYPE_ETHERNET("TCP:"),
    TYPE_BLUETOOTH("BT:"),
    TYPE_USB("USB:"),
    TYPE_MANUAL("Manual:");

    fun value(): String {
        return value
    }

    override fun toString(): String {
        return value
    }

    companion object
}
