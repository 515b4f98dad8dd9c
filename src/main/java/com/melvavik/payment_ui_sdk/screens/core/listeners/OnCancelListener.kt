/*
 * Callback run when the user cancels the current flow.
 */
package com.melvavik.payment_ui_sdk.screens.core.listeners

interface OnCancelListener {
    fun onCancel()
}
