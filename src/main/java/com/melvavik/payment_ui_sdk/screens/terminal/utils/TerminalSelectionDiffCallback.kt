package com.melvavik.payment_ui_sdk.screens.terminal.utils

import androidx.recyclerview.widget.DiffUtil
import com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell

/**
 * A card is the same item when its title matches (cell equality); its content changes with the
 * image, type or focus.
 */
class TerminalSelectionDiffCallback : DiffUtil.ItemCallback<TerminalSelectionCell>() {

    override fun areItemsTheSame(oldItem: TerminalSelectionCell, newItem: TerminalSelectionCell): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(oldItem: TerminalSelectionCell, newItem: TerminalSelectionCell): Boolean =
        oldItem.image == newItem.image &&
            oldItem.type == newItem.type &&
            oldItem.focused == newItem.focused
}
