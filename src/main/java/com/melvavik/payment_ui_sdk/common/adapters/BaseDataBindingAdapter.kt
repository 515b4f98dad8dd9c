/*
 * A RecyclerView ListAdapter that inflates each row through data binding and hands the item to a
 * generic view holder to bind. List changes go through submitList, so DiffUtil computes the
 * differences and ListAdapter's differ dispatches only the changed rows.
 */
package com.melvavik.payment_ui_sdk.common.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.melvavik.payment_ui_sdk.common.listeners.OnBaseItemClicked
import com.melvavik.payment_ui_sdk.common.viewholders.BaseDataBindingViewHolder

/**
 * Base data binding adapter to be extended by custom adapters.
 * The view type is used as the layout id to inflate.
 */

abstract class BaseDataBindingAdapter<T>(
    diffCallback: DiffUtil.ItemCallback<T>,
    val mBaseItemClickedListener: OnBaseItemClicked<T>? = null
) : ListAdapter<T, BaseDataBindingViewHolder<T>>(diffCallback) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseDataBindingViewHolder<T> {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Subclasses must override getItemViewType to return a data-binding layout, since the
        // default view type is 0.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(layoutInflater, viewType, parent, false)
        return BaseDataBindingViewHolder(binding)
    }

    override fun onBindViewHolder(holder: BaseDataBindingViewHolder<T>, position: Int) {
        val cell = getItem(position)
        holder.bind(cell)
    }

    var items: List<T>
        get() = currentList
        set(data) {
            // The data is copied so that submitList gets a different instance from currentList.
            // ListAdapter ignores a resubmit of the same list object, and later edits to the
            // caller's list cannot reach the adapter.
            submitList(data.toMutableList())
        }
}
