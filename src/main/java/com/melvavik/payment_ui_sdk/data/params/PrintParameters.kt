package com.melvavik.payment_ui_sdk.data.params

import android.graphics.Bitmap
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import java.io.Serializable

/**
 * Parameters required to print a bitmap receipt.
 * @param printRequestId A unique identifier for this print request, can be generated or passed from your side.
 * @param clientTransactionId The client's ID linking the print to a transaction.
 * Example: Order number
 * @param printerConfig The printer's configuration. See [PrinterConfig].
 * @param merchantInfo The information required to generate a receipt for this transaction. See [MerchantInfo].
 * @param transactionType The type of transaction that occurred. See [TransactionType].
 * @param signature An optional Bitmap of the buyer's signature, used on the generated receipt. A Bitmap
 * is not Serializable, so it is left out when the parameters are serialized.
 * @param metadata Any additional information associated with this transaction.
 */
data class PrintParameters (
    val printRequestId: String,
    val clientTransactionId: String,
    val printerConfig: PrinterConfig,
    val merchantInfo: MerchantInfo,
    val transactionType: TransactionType,
    @Transient var signature: Bitmap?,
    val metadata: Map<String, String>?
): Serializable
