/*
 * Holds one card's image, text and background colour; equality and hash use only the description,
 * so cards that differ just in image or colour count as equal.
 */
package com.melvavik.payment_ui_sdk.screens.bluetooth.cells

import com.melvavik.payment_ui_sdk.common.cells.BaseCell

class TroubleshootingCell(
    val image: Int,
    val description: String,
    val backgroundColor: Int
) : BaseCell() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TroubleshootingCell

        if (description != other.description) return false

        return true
    }

    override fun hashCode(): Int {
        return description.hashCode()
    }
}
