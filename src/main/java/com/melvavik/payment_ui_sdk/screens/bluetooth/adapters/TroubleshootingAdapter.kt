/*
 * Feeds troubleshooting cards into a RecyclerView, inflating one data-bound card layout per item
 * and, on tablets, narrowing each card so several fit across the list. The list is captured when
 * the adapter attaches, and its measured width is read later while holders are created, so
 * attachment must come first.
 */
package com.melvavik.payment_ui_sdk.screens.bluetooth.adapters

import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.adapters.BaseDataBindingAdapter
import com.melvavik.payment_ui_sdk.common.viewholders.BaseDataBindingViewHolder
import com.melvavik.payment_ui_sdk.databinding.ItemTroubleshootingCardBinding
import com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell
import com.melvavik.payment_ui_sdk.screens.bluetooth.utils.TroubleshootingDiffCallback
import com.melvavik.payment_ui_sdk.screens.bluetooth.viewholders.TroubleshootingViewHolder

class TroubleshootingAdapter :
    BaseDataBindingAdapter<TroubleshootingCell>(TroubleshootingDiffCallback()) {

    /**
     * Set in onAttachedToRecyclerView; reading it before then throws, because a lateinit property
     * has no default.
     */
    private lateinit var troubleshootingList: RecyclerView

    /**
     * Every position reports the card layout id as its view type.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.item_troubleshooting_card
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        troubleshootingList = recyclerView
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseDataBindingViewHolder<TroubleshootingCell> {
        return when (viewType) {
            R.layout.item_troubleshooting_card -> {
                val binding = ItemTroubleshootingCardBinding.inflate(
                    LayoutInflater.from(parent.context),
                    parent,
                    false
                )
                // Phones keep the inflated width. Tablets split the list's width by a card count
                // chosen per orientation: a measuredWidth of 900 with a count of 3 gives 300 px
                // per card, and integer division drops any remainder.
                if (parent.context.resources.getBoolean(R.bool.isTablet)) {
                    val cardCount = if (parent.context.resources.configuration.orientation ==
                        Configuration.ORIENTATION_PORTRAIT
                    ) {
                        parent.context.resources.getInteger(R.integer.troubleshoot_card_count_portrait)
                    } else {
                        parent.context.resources.getInteger(R.integer.troubleshoot_card_count_landscape)
                    }

                    binding.root.layoutParams.width =
                        (troubleshootingList.measuredWidth / cardCount)
                }
                // The cast is unchecked because type arguments are erased at runtime. Clicks go to
                // the listener inherited from the base adapter.
                TroubleshootingViewHolder(binding, mBaseItemClickedListener) as BaseDataBindingViewHolder<TroubleshootingCell>
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }
}
