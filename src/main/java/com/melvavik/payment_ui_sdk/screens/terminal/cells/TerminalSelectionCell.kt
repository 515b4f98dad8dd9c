/*
 * Describes one selectable terminal card with its position, image, title, type and a mutable
 * focused flag. Equality and hashing depend on the title alone.
 */
package com.melvavik.payment_ui_sdk.screens.terminal.cells

import com.melvavik.payment_ui_sdk.common.cells.BaseCell
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

class TerminalSelectionCell(val position: Int, val image: Int, val title: String, val type: TerminalType, var focused: Boolean): BaseCell() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TerminalSelectionCell

        // Cells with the same title compare equal even when position, type or focused differ.
        if (title != other.title) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes only the title so that equal cells always hash alike.
        return title.hashCode()
    }
}
