/*
 * Single-method callback that receives an integer position when a snap position change is
 * reported.
 */
package com.melvavik.payment_ui_sdk.common.listeners

interface OnSnapPositionChangeListener {
    fun onSnapPositionChange(position: Int)
}
