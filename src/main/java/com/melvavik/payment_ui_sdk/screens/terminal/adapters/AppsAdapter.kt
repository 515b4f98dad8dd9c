package com.melvavik.payment_ui_sdk.screens.terminal.adapters

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.adapters.BaseDataBindingAdapter
import com.melvavik.payment_ui_sdk.screens.terminal.cells.AppCell
import com.melvavik.payment_ui_sdk.screens.terminal.utils.AppDiffCallback

/**
 * Grid of the payment app logos shown next to the QR code. Every item uses the one layout, which
 * the base adapter inflates and binds through its cell variable.
 */
class AppsAdapter : BaseDataBindingAdapter<AppCell>(AppDiffCallback()) {

    override fun getItemViewType(position: Int): Int = R.layout.item_app
}
