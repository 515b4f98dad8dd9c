/*
 * Paper sizes, each mapped to a fixed integer that value() returns and toString() renders as
 * decimal text.
 */
package com.melvavik.printing.models.enums

public enum class PaperSize(val value: Int) {
    TWO_INCH(384),
    THREE_INCH(576),
    FOUR_INCH(832),
    ESCPOS_THREE_INCH(512),
    DOT_THREE_INCH(210);

    fun value(): Int {
        return value
    }

    override fun toString(): String {
        return value.toString()
    }

    companion object
}
