/*
 * Defines how the payment UI sends, shows and prints receipts. An implementation lists its
 * supported types and must implement email and SMS sending, reporting each step through the
 * progress callback. Viewing, printing and printer configuration have defaults that do nothing or
 * return null, so an implementation overrides only what it supports.
 */
package com.melvavik.payment_ui_sdk.data.delegates

import android.content.Context
import android.content.Intent
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult

interface ReceiptDelegate {

    fun supportedReceiptTypes(): List<SupportedReceiptType>

    fun sendEmailReceipt(
        context: Context,
        address: String,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit,
    )

    fun sendSMSReceipt(
        context: Context,
        phoneNumber: String,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit,
    )

    /**
     * By default nothing happens and progress is never called.
     */
    fun viewReceipt(context: Context, transactionId: String, progress: (ReceiptState) -> Unit) {

    }

    /**
     * The default null means no decision, as opposed to true or false.
     */
    fun shouldUpdatePrinterConfig(data: Intent?): Boolean? {
        return null
    }

    fun updatePrinterConfig(data: Intent?): PrinterConfig? {
        return null
    }

    fun openPrinterSettings(action: String, context: Context?) {
        // Optional, does nothing by default
    }

    /**
     * By default progress is never called, so a caller waiting for completion gets no state.
     */
    fun printReceipt(printOnDevice: Boolean, message: String?, paymentResult: PaymentResult, progress: (ReceiptState) -> Unit) {
        // Do nothing
    }

}
