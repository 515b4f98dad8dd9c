/*
 * Holds one receipt row: its type, current ReceiptState, display texts and icon, input type, and
 * the delegate and handlers that react to input, button clicks and print errors.
 */
package com.melvavik.payment_ui_sdk.screens.receipt.cells

import android.text.InputType

import com.melvavik.payment_ui_sdk.data.delegates.ReceiptDelegate
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.screens.receipt.views.ReceiptContainerView

/**
 * state is the only var, so a cell's state can be replaced in place; inputType defaults to plain
 * text and printErrorHandler may be null.
 */
data class ReceiptCell(
    val isTransaction: Boolean,
    val type: SupportedReceiptType,
    var state: ReceiptState,
    val drawable: Int,
    val hintText: String,
    val labelText: String,
    val buttonText: String,
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
    val callback: ReceiptDelegate,
    val buttonClickHandler: ReceiptContainerView.ReceiptButtonHandler,
    val printErrorHandler: ReceiptContainerView.ReceiptPrintErrorHandler?,
)
