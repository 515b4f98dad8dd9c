package com.melvavik.payment_ui_sdk.screens.bluetooth.utils

import androidx.recyclerview.widget.DiffUtil
import com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell

/**
 * Troubleshooting cards are the same item and the same content when their cells are equal, which
 * compares the description only.
 */
class TroubleshootingDiffCallback : DiffUtil.ItemCallback<TroubleshootingCell>() {

    override fun areItemsTheSame(oldItem: TroubleshootingCell, newItem: TroubleshootingCell): Boolean =
        oldItem == newItem

    override fun areContentsTheSame(oldItem: TroubleshootingCell, newItem: TroubleshootingCell): Boolean =
        oldItem.description == newItem.description &&
            oldItem.image == newItem.image &&
            oldItem.backgroundColor == newItem.backgroundColor
}
