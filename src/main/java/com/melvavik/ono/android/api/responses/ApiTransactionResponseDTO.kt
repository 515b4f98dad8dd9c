/*
 * Transaction response mapped field by field into the domain OnoTransactionResult, with the nested
 * PaymentInfo, CardInfo, MasterpassInfo and Card classes each converting themselves the same way.
 * Conversion walks down the tree: the response builds its payment info, which builds card or
 * Masterpass info, each of which builds its Card. A missing nested object yields null in the
 * result instead of failing, but the lateinit fields must be populated before conversion reads
 * them. Currency text becomes an OnoCurrency through OnoCurrency.value.
 */
package com.melvavik.ono.android.api.responses

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult

class ApiTransactionResponseDTO  : ApiResponseDTO() {
    var amountInCents: Long? = null
    /**
     * Read only by the one-argument conversion; reading it while unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var chargeResult: String
    var chargeResultMessage: String? = null

    var clientTransactionId: String? = null
    var currency: String? = null
    var displayAmount: String? = null
    var errorMessage: String? = null
    var isoResponseCode: String? = null
    var paymentInfo: PaymentInfo? = null
    /**
     * Read by both conversions, so if it is unset either one throws
     * UninitializedPropertyAccessException.
     */
    lateinit var transactionId: String
    var transactionTime: String? = null
    var updateAvailable: Boolean? = null

    /**
     * Prefers the response's own clientTransactionId and falls back to the request's; for example
     * a null response value with "abc" requested yields "abc".
     */
    fun toOnoTransactionResult(requestClientTransactionId: String?): OnoTransactionResult {
        return OnoTransactionResult(
            transactionId,
            clientTransactionId ?: requestClientTransactionId,
            chargeResult,
            chargeResultMessage,
            errorMessage,
            isoResponseCode,
            displayAmount,
            amountInCents,
            OnoCurrency.value(currency),
            transactionTime,
            paymentInfo?.toOnoPaymentInfo(),
            updateAvailable
        )
    }

    /**
     * Same mapping as the one-argument version, except the charge result comes from the caller and
     * shadows the property, so an unset chargeResult does not matter here.
     */
    fun toOnoTransactionResult(
        requestClientTransactionId: String?,
        chargeResult: String
    ): OnoTransactionResult = OnoTransactionResult(
        transactionId,
        clientTransactionId ?: requestClientTransactionId,
        chargeResult,
        chargeResultMessage,
        errorMessage,
        isoResponseCode,
        displayAmount,
        amountInCents,
        OnoCurrency.value(currency),
        transactionTime,
        paymentInfo?.toOnoPaymentInfo(),
        updateAvailable
    )

    /**
     * Groups optional card and Masterpass details; either may be null and is then null in the
     * result.
     */
    class PaymentInfo {
        var cardInfo: CardInfo? = null
        var masterpassInfo: MasterpassInfo? = null

        fun toOnoPaymentInfo(): OnoTransactionResult.OnoPaymentInfo =
            OnoTransactionResult.OnoPaymentInfo(
                cardInfo?.toOnoCardInfo(),
                masterpassInfo?.toOnoMasterpassInfo()
            )
    }

    class MasterpassInfo {
        var accountType: String? = null
        var acquirer: String? = null
        var applicationId: String? = null
        var authorizationId: String? = null
        var binNumber: String? = null
        var card: Card? = null
        var cardHolderName: String? = null
        var cardType: String? = null
        var clearingMerchantId: String? = null
        var clearingTerminalId: String? = null
        /**
         * The only lateinit field in this class; toOnoMasterpassInfo throws if it was never set.
         */
        lateinit var code: String
        var msisdn: String? = null
        var panLast4Digits: String? = null
        var rrn: String? = null
        var scheme: String? = null
        var wallet: String? = null

        /**
         * Arguments are positional, so their order must follow the OnoMasterpassInfo constructor
         * rather than the field order above.
         */
        fun toOnoMasterpassInfo(): OnoTransactionResult.OnoMasterpassInfo =
            OnoTransactionResult.OnoMasterpassInfo(
                code,
                rrn,
                authorizationId,
                msisdn,
                accountType,
                cardType,
                binNumber,
                panLast4Digits,
                cardHolderName,
                wallet,
                acquirer,
                scheme,
                applicationId,
                clearingMerchantId,
                clearingTerminalId,
                card?.toOnoCard()
            )
    }

    class CardInfo {
        var acquirer: String? = null
        var applicationId: String? = null
        var authorizationId: String? = null
        var card: Card? = null
        var clearingMerchantId: String? = null
        var clearingTerminalId: String? = null
        /**
         * Already a SensitiveString, so it is passed through without wrapping, unlike the plain
         * strings in Card.
         */
        var issuerResponseData: SensitiveString? = null
        var rrn: String? = null
        var scheme: String? = null
        var signatureRequired: Boolean? = null
        /**
         * Unlike the var fields these are read-only in Kotlin code, so they keep their null
         * initializers unless set by reflection.
         */
        val cryptogram: SensitiveString? = null
        val terminalVerificationResult: String? = null
        val applicationName: String? = null

        fun toOnoCardInfo(): OnoTransactionResult.OnoCardInfo =
            OnoTransactionResult.OnoCardInfo(
                issuerResponseData,
                signatureRequired,
                rrn,
                authorizationId,
                acquirer,
                scheme,
                applicationId,
                clearingMerchantId,
                clearingTerminalId,
                cryptogram,
                terminalVerificationResult,
                card?.toOnoCard(),
                applicationName
            )
    }

    /**
     * Card details shared by CardInfo and MasterpassInfo through their card fields.
     */
    class Card {
        var binNumber: String? = null
        var cardholderName: String? = null
        var cardholderVerificationMethod: Int? = null
        var expiryMonth: String? = null
        var expiryYear: String? = null
        var maskedPan: String? = null
        var panEntryMode: Int? = null

        /**
         * PAN, cardholder name and expiry parts are wrapped in SensitiveString only when present,
         * so null stays null; the BIN number is passed as plain text.
         */
        fun toOnoCard(): OnoTransactionResult.OnoCard =
            OnoTransactionResult.OnoCard(
                maskedPan?.let { SensitiveString(it) },
                cardholderName?.let { SensitiveString(it) },
                cardholderVerificationMethod,
                panEntryMode,
                expiryYear?.let { SensitiveString(it) },
                expiryMonth?.let { SensitiveString(it) },
                binNumber
            )
    }
}
