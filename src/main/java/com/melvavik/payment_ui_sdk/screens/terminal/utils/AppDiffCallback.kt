package com.melvavik.payment_ui_sdk.screens.terminal.utils

import androidx.recyclerview.widget.DiffUtil
import com.melvavik.payment_ui_sdk.screens.terminal.cells.AppCell

/**
 * An app logo cell is identified by its image alone.
 */
class AppDiffCallback : DiffUtil.ItemCallback<AppCell>() {

    override fun areItemsTheSame(oldItem: AppCell, newItem: AppCell): Boolean =
        oldItem.image == newItem.image

    override fun areContentsTheSame(oldItem: AppCell, newItem: AppCell): Boolean =
        oldItem.image == newItem.image
}
