/*
 * Turns a raw OnoTransactionResult into a checked lookup result by validating currency and amount,
 * inferring the payment type, mapping the charge result text to a ChargeResult and deriving
 * matching error details. Missing or unrecognised required fields make the companion factory throw
 * ErrorDetails subtypes instead of returning. The constructor is internal, so outside callers go
 * through fromOnoTransactionResult. The whole raw result is kept privately so that getReceiptInfo
 * can rebuild receipt data from it later.
 */
package com.melvavik.ono.common.modules.transaction.models

import com.melvavik.ono.common.models.unaryMinus
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.enums.IsoResponseCode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.PaymentType
import com.melvavik.ono.common.utils.Messages.Error

data class OnoTransactionLookupResult internal constructor(
    val currency: OnoCurrency,
    val amountInCents: Long,
    private val displayAmount: String?,
    val paymentType: PaymentType,
    val chargeResult: ChargeResult,
    val clientTransactionId: String,
    val switchTransactionId: String,
    val errorDetails: ErrorDetails?,
    private val fullOnoTransactionResult: OnoTransactionResult
) {
    /**
     * Receipt info is rebuilt from the stored raw result on every call.
     */
    fun getReceiptInfo() = OnoReceiptInfo.fromOnoTransactionResult(fullOnoTransactionResult)

    companion object {
        // Throws Invalid.Currency, Invalid.Amount or UnhandledChargeResult when the response lacks
        // a usable currency, amount or charge result.
        @Throws(ErrorDetails::class)
        fun fromOnoTransactionResult(
            clientTransactionId: String,
            onoChargeResponse: OnoTransactionResult
        ): OnoTransactionLookupResult {
            with(onoChargeResponse) {
                // The currency must be non-null and its name must match an OnoCurrency; otherwise
                // the raw name, possibly null, goes into the exception.
                val currency =
                    currency?.let { OnoCurrency.valueOrNull(it.name) } ?: throw Invalid.Currency(
                        currency?.name
                    )

                val amount = amountInCents ?: throw Invalid.Amount(null)

                // Any card info makes this CARD; a null paymentInfo or a null cardInfo both fall
                // back to MASTERPASS.
                val paymentType =
                    paymentInfo
                        ?.cardInfo
                        ?.let { PaymentType.CARD }
                        ?: PaymentType.MASTERPASS

                // A charge result string that ChargeResult does not recognise aborts the lookup,
                // passing both the raw string and the error message along.
                val rawChargeResult =
                    ChargeResult.fromStringValue(chargeResult)
                        ?: throw
                        TransactionErrorDetails.UnhandledChargeResult(chargeResult, errorMessage)

                // An approval that has not been confirmed yet is still pending
                val finalChargeResult =
                    if (rawChargeResult == ChargeResult.CHARGE_APPROVED) {
                        ChargeResult.CHARGE_PENDING
                    } else {
                        rawChargeResult
                    }

                // Message precedence is errorMessage, then chargeResultMessage, then the
                // translated generic unknown-error text, so this value is never null.
                val fallbackErrorMessage =
                    this.errorMessage
                        ?: this.chargeResultMessage
                        ?: Error.UNKNOWN_ERROR_OCCURRED.translated()

                // Only CHARGE_APPROVED_CONFIRMED yields null details. Every other result carries
                // an error, including pending charges, which report a charge still in progress.
                val errorDetails: ErrorDetails? = when (finalChargeResult) {
                    ChargeResult.CHARGE_APPROVED,
                    ChargeResult.CHARGE_PENDING ->
                        TransactionErrorDetails.ChargeError(Error.CHARGE_IN_PROGRESS.toString())
                    ChargeResult.CHARGE_APPROVED_CONFIRMED -> null
                    ChargeResult.CHARGE_DECLINED ->
                        TransactionErrorDetails.ChargeDeclined(fallbackErrorMessage)
                    ChargeResult.CHARGE_CANCELLED ->
                        TransactionErrorDetails.ChargeCancelled(fallbackErrorMessage)
                    ChargeResult.CHARGE_REVERSED ->
                        TransactionErrorDetails.ChargeReversed(fallbackErrorMessage)
                    // Handles three ISO cases: no code gives a plain charge error, Z1 asks for a
                    // terminal update, and any other code becomes an authorization failure.
                    ChargeResult.CHARGE_ERROR -> {
                        val isoResponseCodeString = isoResponseCode

                        if (isoResponseCodeString == null) {
                            TransactionErrorDetails.ChargeError(fallbackErrorMessage)
                        } else if (isoResponseCodeString == IsoResponseCode.Z1_UPDATE_REQUIRED.code) {
                            SwitchReject.TerminalUpdateRequired(isoResponseCode = isoResponseCodeString)
                        } else {
                            // For example, a code missing from the translatable map takes the
                            // fallback message, which the imported unary minus wraps so it can
                            // serve as the user description.
                            val userDescription =
                                isoResponseCodeString
                                    .let { IsoResponseCode.responseCodeTranslatableMap[it] }
                                    ?: -(fallbackErrorMessage)

                            SwitchReject.AuthorizationFailed(isoResponseCodeString, userDescription)
                        }
                    }
                }

                // The response's own client transaction id wins; the caller's id is used only when
                // the response has none.
                return OnoTransactionLookupResult(
                    currency = currency,
                    amountInCents = amount,
                    displayAmount = this.displayAmount,
                    paymentType = paymentType,
                    chargeResult = finalChargeResult,
                    clientTransactionId = this.clientTransactionId ?: clientTransactionId,
                    switchTransactionId = this.switchTransactionId,
                    errorDetails = errorDetails,
                    fullOnoTransactionResult = this
                )
            }
        }
    }
}
