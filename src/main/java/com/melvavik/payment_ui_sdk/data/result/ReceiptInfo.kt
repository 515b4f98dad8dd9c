/*
 * Converts receipt data between this SDK's serializable ReceiptInfo and the common library's
 * OnoReceiptInfo, in both directions. ReceiptInfo keeps every field nullable and stores enums and
 * sensitive values as plain strings. fromOnoReceiptInfo unwraps SensitiveString values and takes
 * enum names, and toOnoReceiptInfo wraps them again and turns most nulls into empty strings. Both
 * directions fill a missing transaction time from the shared UTC formatter in the companion
 * object. After one conversion the time is no longer null, so later conversions keep that first
 * generated value.
 */
package com.melvavik.payment_ui_sdk.data.result

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PanEntryMode
import com.melvavik.ono.common.modules.transaction.models.OnoReceiptInfo
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Most fields are private, so outside code reads only the three amounts directly; the rest reach
 * callers only through toOnoReceiptInfo.
 */
data class ReceiptInfo(
    val amountInCents: Long?,
    val tipInCents: Int?,
    val finalAmountInCents: Long?,
    private val type: PaymentType?,
    private val state: String?,
    private val statusText: String?,
    private val paymentScheme: String?,
    private val maskedAccountNumber: String?,
    private val authorizationCode: String?,
    private val transactionIdentifier: String?,
    private val authorizationIdentifier: String?,
    private val merchantIdentifier: String?,
    private val terminalIdentifier: String?,
    private val entryMode: String?,
    private val applicationIdentifier: String?,
    private val cardholderVerificationResult: String?,
    private val retrievalReferenceNumber: String?,
    private val printForMerchantAndCustomer: Boolean?,
    private val requiresSignature: Boolean?,
    private val signatureText: String?,
    private val expiryYear: String?,
    private val expiryMonth: String?,
    private val transactionTime: String?,
    private val applicationName: String?,
    private val currency: String?
) : Serializable {

    /**
     * Null text fields default to empty strings, while the amounts, the tip and the two Boolean
     * flags pass through as they are, nulls included.
     */
    fun toOnoReceiptInfo(): OnoReceiptInfo {
        // entryMode must hold a PanEntryMode constant name, as fromOnoReceiptInfo stores it. Null
        // becomes UNKNOWN_PAN_ENTRY_MODE, and any other non-matching string makes valueOf throw
        // IllegalArgumentException. Currency is looked up with valueOrNull only when it is
        // non-null.
        return OnoReceiptInfo(
            amountInCents,
            finalAmountInCents,
            tipInCents = tipInCents,
            type = type?.toOnoPaymentType(),
            state = state ?: "",
            statusText = statusText ?: "",
            paymentScheme = paymentScheme ?: "",
            // A missing account number is shown fully masked
            maskedAccountNumber = SensitiveString(maskedAccountNumber ?: "".padStart(16, '*')),
            authorizationCode = authorizationCode ?: "",
            transactionIdentifier = transactionIdentifier ?: "",
            authorizationIdentifier = authorizationIdentifier ?: "",
            merchantIdentifier = merchantIdentifier ?: "",
            terminalIdentifier = terminalIdentifier ?: "",
            entryMode = PanEntryMode.valueOf(entryMode ?: "UNKNOWN_PAN_ENTRY_MODE"),
            applicationIdentifier = applicationIdentifier ?: "",
            cardholderVerificationResult = cardholderVerificationResult ?: "",
            retrievalReferenceNumber = retrievalReferenceNumber ?: "",
            printForMerchantAndCustomer = printForMerchantAndCustomer,
            requiresSignature = requiresSignature,
            signatureText = signatureText ?: "",
            expiryMonth = SensitiveString(expiryMonth ?: ""),
            expiryYear = SensitiveString(expiryYear ?: ""),
            transactionTime = transactionTime ?: simpleDateFormat.format(Date()),
            applicationName = applicationName ?: "",
            currency = currency?.let { OnoCurrency.valueOrNull(it) }
        )
    }
    companion object {
        /**
         * Gives timestamps with millisecond precision. The zone is set to UTC so that the literal
         * 'Z' in the pattern matches the real offset, and Locale.ENGLISH fixes the digits and
         * symbols used.
         */
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        /**
         * A null tip becomes 0 here, while the reverse direction keeps null, and paidInCents
         * becomes finalAmountInCents. The transaction time is trimmed of surrounding whitespace,
         * and only a null time is replaced by the current time; a blank one is kept.
         */
        fun fromOnoReceiptInfo(onoReceiptInfo: OnoReceiptInfo): ReceiptInfo = ReceiptInfo(
            amountInCents = onoReceiptInfo.amountInCents,
            tipInCents = onoReceiptInfo.tipInCents ?: 0,
            finalAmountInCents = onoReceiptInfo.paidInCents,
            type = when (onoReceiptInfo.type) {
                // Only MASTERPASS and CARD keep a distinct type: MASTERPASS maps to QR, and null
                // and every other library payment type fall back to CASH.
                com.melvavik.ono.common.modules.transaction.enums.PaymentType.MASTERPASS -> PaymentType.QR
                com.melvavik.ono.common.modules.transaction.enums.PaymentType.CARD -> PaymentType.CARD
                null -> PaymentType.CASH
                else -> PaymentType.CASH
            } ,
            state = onoReceiptInfo.state,
            statusText = onoReceiptInfo.statusText,
            paymentScheme = onoReceiptInfo.paymentScheme,
            maskedAccountNumber = onoReceiptInfo.maskedAccountNumber?.value,
            authorizationCode = onoReceiptInfo.authorizationCode,
            transactionIdentifier = onoReceiptInfo.transactionIdentifier,
            authorizationIdentifier = onoReceiptInfo.authorizationIdentifier,
            merchantIdentifier = onoReceiptInfo.merchantIdentifier,
            terminalIdentifier = onoReceiptInfo.terminalIdentifier,
            entryMode = onoReceiptInfo.entryMode?.name,
            applicationIdentifier = onoReceiptInfo.applicationIdentifier,
            cardholderVerificationResult = onoReceiptInfo.cardholderVerificationResult,
            retrievalReferenceNumber = onoReceiptInfo.retrievalReferenceNumber,
            printForMerchantAndCustomer = onoReceiptInfo.printForMerchantAndCustomer,
            requiresSignature = onoReceiptInfo.requiresSignature,
            signatureText = onoReceiptInfo.signatureText,
            expiryMonth = onoReceiptInfo.expiryMonth?.value,
            expiryYear = onoReceiptInfo.expiryYear?.value,
            transactionTime = onoReceiptInfo.transactionTime?.trim() ?: simpleDateFormat.format(Date()),
            applicationName = onoReceiptInfo.applicationName,
            currency = onoReceiptInfo.currency?.name
        )
    }
}
