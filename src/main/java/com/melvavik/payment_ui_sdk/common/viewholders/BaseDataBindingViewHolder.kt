/*
 * Shows an item of type T in a RecyclerView row by passing it to the row's data-binding layout.
 */
package com.melvavik.payment_ui_sdk.common.viewholders

import androidx.databinding.ViewDataBinding
import androidx.databinding.library.baseAdapters.BR
import androidx.recyclerview.widget.RecyclerView

open class BaseDataBindingViewHolder<T>(val mBinding: ViewDataBinding) : RecyclerView.ViewHolder(mBinding.root) {

    fun bind(item: T) {
        mBinding.setVariable(BR.cell, item)
        // Applies the binding now, so a recycled row never briefly shows its previous item.
        mBinding.executePendingBindings()
    }
}
