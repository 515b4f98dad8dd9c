package com.melvavik.payment_ui_sdk.data.params

import com.melvavik.payment_ui_sdk.data.enums.ReceiptCopyType
import java.io.Serializable

/**
 * Parameters related to the Printer's configuration. These are used when generating a bitmap receipt.
 * @param receiptType The type of receipt copy to generate. Defaults to [ReceiptCopyType.CUSTOMER].
 * @param autoPrint Whether to automatically print a receipt.
 * @param settingsAction An optional action to launch from the settings button.
 * @param settingsRequestCode An optional request code used when launching the settings action.
 */
data class PrinterConfig(
    var receiptType: ReceiptCopyType = ReceiptCopyType.CUSTOMER,
    var autoPrint: Boolean = false,
    val settingsAction: String? = null,
    val settingsRequestCode: Int? = null
): Serializable
