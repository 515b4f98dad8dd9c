/*
 * Single-method callback that passes the data of type T for a clicked item.
 */
package com.melvavik.payment_ui_sdk.common.listeners

interface OnBaseItemClicked<T> {
    fun onItemClicked(data: T)
}
