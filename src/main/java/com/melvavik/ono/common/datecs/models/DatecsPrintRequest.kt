/*
 * Converts an OnoPrintRequest into a serializable, Datecs-shaped print request and exposes it as
 * nested string-keyed maps. The companion's fromOnoPrintRequest copies and renames fields from the
 * source receipt info, builds the nested ReceiptData, and pre-formats a display amount. Callers
 * then read mappedInfo, which rebuilds a fresh map on every access.
 */
package com.melvavik.ono.common.datecs.models

import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import kotlinx.serialization.Serializable

/**
 * Every property is nullable with a null default, so a partially filled request still constructs
 * and serializes.
 */
@Serializable
data class DatecsPrintRequest(
    val paymentType: String? = null,
    val processorTransactionId: String? = null,
    val state: String? = null,
    val date: String? = null,
    val paidInCents: Long? = null,
    val displayAmount: String? = null,
    val maskedPan: String? = null,
    val scheme: String? = null,
    val isoResponseCode: String? = null,
    val currency: OnoCurrency? = null,
    val receiptInfo: ReceiptData? = null
) {
    /**
     * Card-level receipt details, nested under the "receiptInfo" key of the outer mappedInfo.
     */
    @Serializable
    data class ReceiptData(
        val entryMode: String? = null,
        val applicationLabel: String? = null,
        val applicationIdentifier: String? = null,
        val expiryYear: String? = null,
        val expiryMonth: String? = null,
        val tipInCents: Int? = null,
        val authorizationId: String? = null,
        val cvm: String? = null // Example: "Signature"
    ) {
        /**
         * Keys match the property names one to one, and null values are kept in the map rather
         * than dropped.
         */
        val mappedInfo: Map<String, Any?>
            get() = mapOf(
                "entryMode" to entryMode,
                "applicationLabel" to applicationLabel,
                "applicationIdentifier" to applicationIdentifier,
                "expiryYear" to expiryYear,
                "expiryMonth" to expiryMonth,
                "tipInCents" to tipInCents,
                "authorizationId" to authorizationId,
                "cvm" to cvm
            )
    }

    /**
     * The key "amountInCents" carries paidInCents. currency is not included, and receiptInfo
     * becomes a nested map, or null when absent.
     */
    val mappedInfo: Map<String, Any?>
        get() = mapOf(
            "paymentType" to paymentType,
            "state" to state,
            "date" to date,
            "amountInCents" to paidInCents,
            "displayAmount" to displayAmount,
            "maskedPan" to maskedPan,
            "scheme" to scheme,
            "processorTransactionId" to processorTransactionId,
            "isoResponseCode" to isoResponseCode,
            "receiptInfo" to receiptInfo?.mappedInfo
        )

    companion object {
        private fun formattedAmount(
            amount: Long?,
            currency: OnoCurrency?
        ): String {
            // Converts cents to a float of whole units, so 1250 gives 12.5, and stays null when
            // amount is null.
            val rands = amount?.let { amount / 100f }
            // If either the amount or the currency is missing, only the literal "R" is returned,
            // with no digits.
            return if (rands != null && currency != null) {
                Localise.currencyAndAmount(rands, currency)
            } else {
                "R"
            }
        }

        // Builds the request purely from onoPrintRequest.receiptInfo plus transactionType, without
        // changing the source.
        fun fromOnoPrintRequest(onoPrintRequest: OnoPrintRequest): DatecsPrintRequest {
            // Only GOODS and REFUND map to a payment type; every other transaction type leaves it
            // null.
            val paymentType = when (onoPrintRequest.transactionType) {
                TransactionType.GOODS -> "charge"
                TransactionType.REFUND -> "refund"
                else -> null
            }
            // The state is lowercased here, so "APPROVED" becomes "approved".
            val state = onoPrintRequest.receiptInfo.state?.lowercase()
            val date = onoPrintRequest.receiptInfo.transactionTime
            val amountInCents = onoPrintRequest.receiptInfo.paidInCents
            // Uses the same paidInCents and currency that are stored below, so displayAmount and
            // amountInCents always agree.
            val displayAmount = formattedAmount(onoPrintRequest.receiptInfo.paidInCents, onoPrintRequest.receiptInfo.currency)
            val maskedPan = onoPrintRequest.receiptInfo.maskedAccountNumber?.value
            val scheme = onoPrintRequest.receiptInfo.paymentScheme
            val processorTransactionId = onoPrintRequest.receiptInfo.transactionIdentifier
            val isoResponseCode = onoPrintRequest.receiptInfo.authorizationCode
            val currency = onoPrintRequest.receiptInfo.currency
            // cvm becomes "Signature" only when requiresSignature is exactly true; when it is
            // false or null, the raw cardholderVerificationResult is passed through.
            val receiptInfo = ReceiptData(
                entryMode = onoPrintRequest.receiptInfo.entryMode?.shortDescription,
                applicationLabel = onoPrintRequest.receiptInfo.applicationName,
                applicationIdentifier = onoPrintRequest.receiptInfo.applicationIdentifier,
                expiryYear = onoPrintRequest.receiptInfo.expiryYear?.value,
                expiryMonth = onoPrintRequest.receiptInfo.expiryMonth?.value,
                tipInCents = onoPrintRequest.receiptInfo.tipInCents,
                authorizationId = onoPrintRequest.receiptInfo.authorizationIdentifier,
                cvm = if (onoPrintRequest.receiptInfo.requiresSignature == true) "Signature"
                else onoPrintRequest.receiptInfo.cardholderVerificationResult
            )
            // The arguments are positional and must follow the constructor's declaration order,
            // which differs from the order of the locals above; reordering either side would
            // silently swap same-typed String fields.
            return DatecsPrintRequest(
                paymentType,
                processorTransactionId,
                state,
                date,
                amountInCents,
                displayAmount,
                maskedPan,
                scheme,
                isoResponseCode,
                currency,
                receiptInfo
            )
        }
    }
}
