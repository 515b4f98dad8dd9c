/*
 * Supplies terminal selection cards to a RecyclerView. The base adapter receives a
 * TerminalSelectionDiffCallback and the click listener. Every position reports the card layout as
 * its view type, and onCreateViewHolder turns that type into a TerminalSelectionViewHolder wired
 * to the listener field held by the base class.
 */
package com.melvavik.payment_ui_sdk.screens.terminal.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.adapters.BaseDataBindingAdapter
import com.melvavik.payment_ui_sdk.common.listeners.OnBaseItemClicked
import com.melvavik.payment_ui_sdk.common.viewholders.BaseDataBindingViewHolder
import com.melvavik.payment_ui_sdk.databinding.ItemTerminalSelectionCardBinding
import com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell
import com.melvavik.payment_ui_sdk.screens.terminal.utils.TerminalSelectionDiffCallback
import com.melvavik.payment_ui_sdk.screens.terminal.viewholders.TerminalSelectionViewHolder

class TerminalSelectionAdapter(
    listener: OnBaseItemClicked<TerminalSelectionCell>
) : BaseDataBindingAdapter<TerminalSelectionCell>(TerminalSelectionDiffCallback(), listener) {

    private var terminalSelectionList: RecyclerView? = null

    /**
     * The layout resource id doubles as the view type, so onCreateViewHolder can match on it
     * directly. Because every position returns this id, the types this adapter produces never
     * reach the fallback branch.
     */
    override fun getItemViewType(position: Int) = R.layout.item_terminal_selection_card

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        terminalSelectionList = recyclerView
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseDataBindingViewHolder<TerminalSelectionCell> =
        if (viewType == R.layout.item_terminal_selection_card) {
            // The binding is inflated with attachToParent false because RecyclerView attaches the
            // holder's view itself. The holder gets mBaseItemClickedListener from the base class.
            TerminalSelectionViewHolder(
                mBaseItemClickedListener,
                ItemTerminalSelectionCardBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
            )
        } else {
            super.onCreateViewHolder(parent, viewType)
        }
}
