/*
 * Holds a serializable transaction result whose payment details come from a Masterpass source, a
 * card source, or both, and each source may carry an OnoCard. The accessors on OnoPaymentInfo read
 * the Masterpass value first and fall back to the card value. The mappedInfo getters build nested
 * maps from the result down to the card, and they leave out fields such as issuerResponseData,
 * cryptogram, maskedPan, expiry and cardholder name. Sanitizing returns a copy with
 * issuerResponseData and cryptogram cleared in card info, while Masterpass info passes through
 * unchanged.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PanEntryMode
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.utils.SensitiveStringSerializer

/**
 * switchTransactionId and chargeResult have no defaults, so kotlinx decoding fails when either key
 * is missing. Every other field falls back to its default.
 */
@kotlinx.serialization.Serializable
data class OnoTransactionResult(
    val switchTransactionId: String, // must be present
    val clientTransactionId: String? = null,
    val chargeResult: String,
    val chargeResultMessage: String? = null,
    val errorMessage: String? = null,
    val isoResponseCode: String? = null,
    val displayAmount: String? = null,
    val amountInCents: Long? = null,
    val currency: OnoCurrency? = null,
    val transactionTime: String? = null,
    val paymentInfo: OnoPaymentInfo? = null,
    val updateAvailable: Boolean? = false,
) {
    /**
     * A new map is built on each read. currency is emitted as its enum name string, and
     * paymentInfo becomes a nested map, or null when it is absent.
     */
    val mappedInfo: Map<String, Any?>
        get() = mapOf(
            "switchTransactionId" to switchTransactionId,
            "clientTransactionId" to clientTransactionId,
            "chargeResult" to chargeResult,
            "chargeResultMessage" to chargeResultMessage,
            "errorMessage" to errorMessage,
            "isoResponseCode" to isoResponseCode,
            "displayAmount" to displayAmount,
            "amountInCents" to amountInCents,
            "currency" to currency?.name,
            "transactionTime" to transactionTime,
            "paymentInfo" to paymentInfo?.mappedInfo,
            "updateAvailable" to updateAvailable,
        )

    /**
     * Only paymentInfo is replaced in the copy, and a null paymentInfo stays null.
     */
    fun sanitizedOnoTransactionResult(): OnoTransactionResult =
        copy(paymentInfo = paymentInfo?.sanitizedPaymentInfo())

    @kotlinx.serialization.Serializable
    data class OnoPaymentInfo(
        val cardInfo: OnoCardInfo? = null,
        val masterpassInfo: OnoMasterpassInfo? = null,
    ) {
        fun sanitizedPaymentInfo(): OnoPaymentInfo =
            copy(
                cardInfo = cardInfo?.sanitizedCardInfo(),
                masterpassInfo = masterpassInfo?.sanitizedMasterpassInfo()
            )

        // The result is MASTERPASS only when the Masterpass info holds a card. For example,
        // Masterpass info with a null card and no card info still gives CARD.
        fun paymentType(): PaymentType =
            if (masterpassInfo?.card != null) PaymentType.MASTERPASS else PaymentType.CARD

        // The Elvis chain falls back per field. If Masterpass info exists but its scheme is null,
        // cardInfo's scheme is used, and the accessors below work the same way.
        fun paymentScheme(): String? =
            masterpassInfo?.scheme ?: cardInfo?.scheme

        fun maskedCardNumber(): SensitiveString? =
            masterpassInfo?.card?.maskedPan ?: cardInfo?.card?.maskedPan

        fun panEntryMode(): PanEntryMode? {
            // OnoCard.panEntryMode defaults to 0, so a Masterpass card decoded without that key
            // yields 0 rather than null. In that case cardInfo's card is never consulted, and
            // fromIntOrNull(0) decides the result.
            val value = masterpassInfo?.card?.panEntryMode ?: cardInfo?.card?.panEntryMode
            return value?.let { PanEntryMode.fromIntOrNull(it.toInt()) }
        }

        fun applicationIdentifier(): String? =
            masterpassInfo?.applicationId ?: cardInfo?.applicationId

        fun clearingMerchantId(): String? =
            masterpassInfo?.clearingMerchantId ?: cardInfo?.clearingMerchantId

        fun clearingTerminalId(): String? =
            masterpassInfo?.clearingTerminalId ?: cardInfo?.clearingTerminalId

        fun cardholderVerificationResult(): String? {
            // This takes the same Masterpass-first fallback as panEntryMode and is likewise
            // subject to the default of 0. The numeric code is then handed to cvmNameOrUnknown to
            // produce a string.
            val value = masterpassInfo?.card?.cardholderVerificationMethod
                ?: cardInfo?.card?.cardholderVerificationMethod
            return value?.let { CardholderVerificationMethod.cvmNameOrUnknown(it.toInt()) }
        }

        fun retrievalReferenceNumber(): String? =
            masterpassInfo?.rrn ?: cardInfo?.rrn

        fun authorizationId(): String? =
            masterpassInfo?.authorizationId ?: cardInfo?.authorizationId

        // Each entry is null when its source is absent.
        val mappedInfo: Map<String, Any?>
            get() = mapOf(
                "masterpassInfo" to masterpassInfo?.mappedInfo,
                "cardInfo" to cardInfo?.mappedInfo,
            )
    }

    /**
     * The private constructor properties are still serialized, and the SensitiveString fields go
     * through SensitiveStringSerializer. acquirer is private, so it is read only through
     * mappedInfo.
     */
    @kotlinx.serialization.Serializable
    data class OnoCardInfo(
        @kotlinx.serialization.Serializable(with = SensitiveStringSerializer::class)
        val issuerResponseData: SensitiveString? = null,
        val signatureRequired: Boolean? = false,
        val rrn: String? = null,
        val authorizationId: String? = null,
        private val acquirer: String? = null,
        val scheme: String? = null,
        val applicationId: String? = null,
        val clearingMerchantId: String? = null,
        val clearingTerminalId: String? = null,
        @kotlinx.serialization.Serializable(with = SensitiveStringSerializer::class)
        private val cryptogram: SensitiveString? = null,
        private val terminalVerificationResult: String? = null,
        val card: OnoCard? = null,
        val applicationName: String? = null,
    ) {
        /**
         * Both fields are set to null, and every other field, including card, is kept as it is.
         */
        fun sanitizedCardInfo(): OnoCardInfo =
            copy(issuerResponseData = null, cryptogram = null)

        /**
         * issuerResponseData, cryptogram and terminalVerificationResult are left out of this map.
         */
        val mappedInfo: Map<String, Any?>
            get() = mapOf(
                "signatureRequired" to signatureRequired,
                "rrn" to rrn,
                "authorizationId" to authorizationId,
                "acquirer" to acquirer,
                "scheme" to scheme,
                "applicationId" to applicationId,
                "clearingMerchantId" to clearingMerchantId,
                "clearingTerminalId" to clearingTerminalId,
                "card" to card?.mappedInfo,
                "applicationName" to applicationName,
            )
    }

    /**
     * None of the parameters has a default, so the decoder has no fallback value to supply for a
     * missing key, unlike the other classes here.
     */
    @kotlinx.serialization.Serializable
    data class OnoMasterpassInfo(
        val code: String?,
        val rrn: String?,
        val authorizationId: String?,
        private val msisdn: String?,
        private val accountType: String?,
        private val cardType: String?,
        private val binNumber: String?,
        private val panLast4Digits: String?,
        private val cardHolderName: String?,
        private val wallet: String?,
        private val acquirer: String?,
        val scheme: String?,
        val applicationId: String?,
        val clearingMerchantId: String?,
        val clearingTerminalId: String?,
        val card: OnoCard?,
    ) {
        /**
         * This copies only the account and identity fields. scheme, applicationId, the clearing
         * ids, acquirer and card are dropped.
         */
        fun toFinalizationInfo(): FinalizationInfo =
            FinalizationInfo(
                code = code,
                rrn = rrn,
                authorizationId = authorizationId,
                msisdn = msisdn,
                accountType = accountType,
                cardType = cardType,
                binNumber = binNumber,
                panLast4Digits = panLast4Digits,
                cardHolderName = cardHolderName,
                wallet = wallet,
            )

        /**
         * acquirer, scheme, applicationId, the clearing ids and card are left out of this map,
         * even though the accessors above read several of them.
         */
        val mappedInfo: Map<String, Any?>
            get() = mapOf(
                "code" to code,
                "rrn" to rrn,
                "authorizationId" to authorizationId,
                "msisdn" to msisdn,
                "accountType" to accountType,
                "cardType" to cardType,
                "binNumber" to binNumber,
                "panLast4Digits" to panLast4Digits,
                "cardHolderName" to cardHolderName,
                "wallet" to wallet,
            )

        /**
         * The same instance is returned, so nothing is cleared.
         */
        fun sanitizedMasterpassInfo(): OnoMasterpassInfo =
            this

        data class FinalizationInfo(
            val code: String?,
            private val rrn: String?,
            private val authorizationId: String?,
            private val msisdn: String?,
            private val accountType: String?,
            private val cardType: String?,
            private val binNumber: String?,
            private val panLast4Digits: String?,
            private val cardHolderName: String?,
            private val wallet: String?,
        )
    }

    /**
     * cardholderVerificationMethod and panEntryMode default to 0, not null, which affects the
     * fallback in OnoPaymentInfo.
     */
    @kotlinx.serialization.Serializable
    data class OnoCard(
        @kotlinx.serialization.Serializable(with = SensitiveStringSerializer::class)
        val maskedPan: SensitiveString? = null,
        @kotlinx.serialization.Serializable(with = SensitiveStringSerializer::class)
        private val cardholderName: SensitiveString? = null,
        val cardholderVerificationMethod: Int? = 0,
        val panEntryMode: Int? = 0,
        @kotlinx.serialization.Serializable(with = SensitiveStringSerializer::class)
        val expiryYear: SensitiveString? = null,
        @kotlinx.serialization.Serializable(with = SensitiveStringSerializer::class)
        val expiryMonth: SensitiveString? = null,
        private val binNumber: String? = null,
    ) {
        /**
         * Only these three fields are exposed. maskedPan, cardholderName and the expiry values are
         * left out.
         */
        val mappedInfo: Map<String, Any?>
            get() = mapOf(
                "cardholderVerificationMethod" to cardholderVerificationMethod,
                "panEntryMode" to panEntryMode,
                "binNumber" to binNumber,
            )
    }
}
