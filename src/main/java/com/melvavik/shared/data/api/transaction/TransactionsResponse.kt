/*
 * Defines the response that wraps a transaction lookup result, and an extension that turns an
 * OnoReceiptInfo with gaps into one with defaults. The extension builds a new OnoReceiptInfo and
 * replaces each null field with a fallback value.
 */
package com.melvavik.shared.data.api.transaction

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.PanEntryMode
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.modules.transaction.models.OnoReceiptInfo
import com.melvavik.shared.data.api.BaseResponse

@Suppress("PropertyName")
data class TransactionsResponse(val data: TransactionsLookupResult) : BaseResponse()

/**
 * Null amounts become 0, type becomes CARD, entryMode becomes UNKNOWN_PAN_ENTRY_MODE, flags become
 * false, expiry parts become empty SensitiveStrings and other text becomes "".
 * maskedAccountNumber, transactionTime, applicationName and currency are copied with no default.
 * For example, amountInCents 1250 with a null tipInCents gives 1250 and 0.
 */
fun OnoReceiptInfo.copyWithDefaultValues(): OnoReceiptInfo =
    OnoReceiptInfo(
        amountInCents = this.amountInCents ?: 0,
        paidInCents = this.paidInCents ?: 0,
        tipInCents = this.tipInCents ?: 0,
        type = this.type ?: PaymentType.CARD,
        state = this.state ?: "",
        paymentScheme = this.paymentScheme ?: "",
        maskedAccountNumber = this.maskedAccountNumber,
        expiryYear = this.expiryYear ?: SensitiveString(""),
        expiryMonth = this.expiryMonth ?: SensitiveString(""),
        authorizationCode = this.authorizationCode ?: "",
        transactionIdentifier = this.transactionIdentifier ?: "",
        authorizationIdentifier = this.authorizationIdentifier ?: "",
        merchantIdentifier = this.merchantIdentifier ?: "",
        terminalIdentifier = this.terminalIdentifier ?: "",
        entryMode = this.entryMode ?: PanEntryMode.UNKNOWN_PAN_ENTRY_MODE,
        applicationIdentifier = this.applicationIdentifier ?: "",
        cardholderVerificationResult = this.cardholderVerificationResult ?: "",
        retrievalReferenceNumber = this.retrievalReferenceNumber ?: "",
        printForMerchantAndCustomer = this.printForMerchantAndCustomer ?: false,
        requiresSignature = this.requiresSignature ?: false,
        statusText = this.statusText ?: "",
        signatureText = this.signatureText ?: "",
        transactionTime = this.transactionTime,
        applicationName = this.applicationName,
        currency = this.currency,
    )
