package com.melvavik.shared.data.api.receipt

/**
 * Request to send a receipt for a transaction.
 *
 * @property type Type of recipient
 * @property destination Recipient contact info
 * @property transactionId Unique ID of the transaction
 * @property paymentResultMap Key-value fields from the payment result
 */
data class SendReceiptRequest(
    val type: String,
    val destination: String,
    val transactionId: String,
    val paymentResultMap: Map<String, Any?>,
)
