/*
 * Binds a troubleshooting card and forwards taps on its root view to an optional listener, passing
 * the card's bound cell.
 */
package com.melvavik.payment_ui_sdk.screens.bluetooth.viewholders

import android.view.View
import com.melvavik.payment_ui_sdk.common.listeners.OnBaseItemClicked
import com.melvavik.payment_ui_sdk.common.viewholders.BaseDataBindingViewHolder
import com.melvavik.payment_ui_sdk.databinding.ItemTroubleshootingCardBinding
import com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell

class TroubleshootingViewHolder(
    mBinding: ItemTroubleshootingCardBinding,
    private val mListener: OnBaseItemClicked<TroubleshootingCell>?
) : BaseDataBindingViewHolder<ItemTroubleshootingCardBinding>(mBinding), View.OnClickListener {

    init {
        mBinding.root.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The cell is read from the binding at tap time, so the listener gets whatever cell was
        // last bound to this holder.
        val cell = (mBinding as ItemTroubleshootingCardBinding).cell
        // A tap is dropped when no listener was given or no cell is bound yet.
        if (mListener != null && cell != null) {
            mListener.onItemClicked(cell)
        }
    }
}
