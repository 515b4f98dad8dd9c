/*
 * Printer brands, each tagged with a lowercase string returned by value() and toString().
 */
package com.melvavik.printing.models.enums

enum class PrinterType constructor(val value: String) {
    STAR("star"), EPSON("epson");

    fun value(): String {
        return value
    }

    override fun toString(): String {
        return value
    }

    companion object
}
