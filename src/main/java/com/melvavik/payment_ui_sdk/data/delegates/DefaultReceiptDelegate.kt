/*
 * Sends email and SMS receipts through YocoSDK.sendReceipt, and shows a receipt by fetching its
 * HTML and then handing it to YocoSDK.viewReceipt. Every flow reports through the caller's
 * progress callback: first InProgress, then either Complete or Error, with text taken from string
 * resources. The printer methods only forward to the ReceiptDelegate defaults.
 */
package com.melvavik.payment_ui_sdk.data.delegates

import android.content.Context
import android.content.Intent
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult

class DefaultReceiptDelegate : ReceiptDelegate {

    override fun supportedReceiptTypes(): List<SupportedReceiptType> {
        // Advertises SMS, email and on-screen viewing, in that order.
        return listOf(SupportedReceiptType.SMS, SupportedReceiptType.EMAIL, SupportedReceiptType.VIEW)
    }

    override fun sendEmailReceipt(
        context: Context,
        address: String,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit,
    ) {
        // Email and SMS share sendReceipt and differ only in the type string sent to the SDK.
        sendReceipt(context, "email", address, paymentResult, progress)
    }

    override fun sendSMSReceipt(
        context: Context,
        phoneNumber: String,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit,
    ) {
        sendReceipt(context, "sms", phoneNumber, paymentResult, progress)
    }

    private fun sendReceipt(
        context: Context,
        type: String,
        destination: String,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit
    ) {
        // Reported synchronously, before the SDK call, so the caller can show progress before any
        // response arrives.
        progress.invoke(ReceiptState.InProgress())
        YocoSDK.sendReceipt(type, destination, paymentResult, { response ->
            if (response != null && response.data?.receiptSent != false) {
                progress.invoke(ReceiptState.Complete(context.getString(R.string.paymentsSdk_receipt_sent)))
            } else {
                progress.invoke(ReceiptState.Error(context.getString(R.string.paymentsSdk_receipt_failed)))
            }
        })
    }

    override fun viewReceipt(context: Context, transactionId: String, progress: (ReceiptState) -> Unit) {
        progress.invoke(ReceiptState.InProgress())
        YocoSDK.fetchHtmlReceipt(context, transactionId) { content, message ->
            if (content != null) {
                // Complete is reported before the receipt is opened, and it carries no message.
                progress.invoke(ReceiptState.Complete())
                YocoSDK.viewReceipt(context, content)
            } else {
                // Prefers the message from the fetch and falls back to the generic fetch-failed
                // string.
                progress.invoke(ReceiptState.Error(message ?: context.getString(R.string.paymentsSdk_fetch_receipt_failed)))
            }
        }
    }

    override fun openPrinterSettings(action: String, context: Context?) {
        // Forwards to the interface default, which does nothing.
        super.openPrinterSettings(action, context)
    }

    override fun shouldUpdatePrinterConfig(intent: Intent?): Boolean? {
        return super.shouldUpdatePrinterConfig(intent)
    }

    override fun updatePrinterConfig(intent: Intent?): PrinterConfig? {
        return super.updatePrinterConfig(intent)
    }

    override fun printReceipt(
        printOnDevice: Boolean,
        message: String?,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit
    ) {
        super.printReceipt(printOnDevice, message, paymentResult, progress)
    }
}
