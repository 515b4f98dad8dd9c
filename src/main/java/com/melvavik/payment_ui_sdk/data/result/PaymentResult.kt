/*
 * Holds the outcome of a payment and flattens it to a string-keyed map through toMap. The map's
 * "result" entry depends only on errorMessage, which is a var, so setting it after construction
 * changes what toMap reports.
 */
package com.melvavik.payment_ui_sdk.data.result

import com.melvavik.payment_ui_sdk.data.YocoStaff
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import java.io.Serializable

data class PaymentResult (
    val clientTransactionId: String,
    val amountInCents: Long,
    val tipInCents: Int,
    val finalAmountInCents: Long,
    val currency: SupportedCurrency,
    val paymentType: PaymentType,
    val staffMember: YocoStaff?,
    val userInfo: Map<String, Any?>?,
    var errorMessage: String? = null,
    val receiptInfo: ReceiptInfo?,
    val transactionId: String?,
): Serializable {
    /**
     * Gives "failure" whenever errorMessage is non-null. It leaves out clientTransactionId,
     * staffMember and receiptInfo, writes enums as their toString text and may map transactionID
     * to null.
     */
    fun toMap() = mapOf(
        "result" to if (errorMessage == null) "success" else "failure",
        "amountInCents" to amountInCents,
        "tipInCents" to tipInCents,
        "finalAmountInCents" to finalAmountInCents,
        "currency" to currency.toString(),
        "paymentType" to paymentType.toString(),
        "transactionID" to transactionId,
        "userInfo" to userInfo,
    )
}
