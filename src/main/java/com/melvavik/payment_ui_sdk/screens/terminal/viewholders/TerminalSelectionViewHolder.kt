/*
 * Connects a TerminalSelectionCell card layout to an optional click listener that receives the
 * bound cell when its root container is tapped.
 */
package com.melvavik.payment_ui_sdk.screens.terminal.viewholders

import com.melvavik.payment_ui_sdk.common.listeners.OnBaseItemClicked
import com.melvavik.payment_ui_sdk.common.viewholders.BaseDataBindingViewHolder
import com.melvavik.payment_ui_sdk.databinding.ItemTerminalSelectionCardBinding
import com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell

class TerminalSelectionViewHolder(listener: OnBaseItemClicked<TerminalSelectionCell>?, mBinding: ItemTerminalSelectionCardBinding) : BaseDataBindingViewHolder<TerminalSelectionCell>(mBinding) {
    init {
        mBinding.rootContainer.setOnClickListener {
            // The cell is read at tap time, so the cell bound most recently is the one reported;
            // nothing happens when no cell is bound.
            mBinding.cell?.let {
                listener?.onItemClicked(it)
            }
        }
    }
}
