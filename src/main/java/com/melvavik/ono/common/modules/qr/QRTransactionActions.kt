/*
 * Defines the actions for a QR transaction's lifecycle: starting it, charging it, polling it,
 * confirming or rejecting it, and ending it as completed, cancelled or failed. Actions that ask
 * for a step extend Action.FullContentOnLog. Actions that report the outcome of an API call extend
 * OnoApiResultAction and carry a nullable HTTP status code. ChargeTransactionResponse is the only
 * type here with its own logic: it turns a charge outcome into error details.
 */
package com.melvavik.ono.common.modules.qr

import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.ono.OnoApiResultAction
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.modules.transaction.models.TransactionErrorDetails
import com.melvavik.ono.common.store.Action

/**
 * All subtypes are nested here, so a when over QRTransactionActions can be exhaustive without an
 * else branch.
 */
sealed class QRTransactionActions : Action.Group() {

    /**
     * Starts the flow for performing the transaction
     */
    data class StartTransaction(
        val clientTransactionUUID: String,
        val amountInCents: Long,
        val currency: String,
        val initiatedBy: TransactionInitiator,
        val metadata: Map<String, String>?
    ) : Action.FullContentOnLog()

    /**
     * Unlike TransactionFailed, a cancellation may carry no error details.
     */
    data class TransactionCancelled(val errorDetails: ErrorDetails?) : Action.FullContentOnLog()

    data class TransactionFailed(val errorDetails: ErrorDetails) : Action.FullContentOnLog()

    /**
     * Private constructor properties can't be read from outside, but they still take part in the
     * data class's equals, hashCode and toString.
     */
    data class TransactionCompleted(private val methodName: String) : Action.FullContentOnLog()

    data class ChargeTransaction(private val chargeReason: String) : Action.FullContentOnLog()

    data class ChargeTransactionResponse(
        val onoTransactionResult: OnoTransactionResult,
        override val httpStatusCode: Int?,
    ) : OnoApiResultAction() {

        /**
         * Maps the charge result to error details, preferring the error message, then the
         * charge result message, then [defaultMessage].
         */
        fun chargeResultError(defaultMessage: String): ErrorDetails {
            // Any value that is not one of the two named cases below, null included, falls through
            // to ChargeError.
            val result = ChargeResult.fromStringValue(onoTransactionResult.chargeResult)
            // Only null falls through the elvis chain, so an empty errorMessage still wins over
            // chargeResultMessage.
            val message = onoTransactionResult.errorMessage
                ?: onoTransactionResult.chargeResultMessage
                ?: defaultMessage

            // Example: a declined charge with errorMessage null and chargeResultMessage
            // "Insufficient funds" gives ChargeDeclined("Insufficient funds"). If both messages
            // are null, defaultMessage is used instead.
            return when (result) {
                ChargeResult.CHARGE_DECLINED -> TransactionErrorDetails.ChargeDeclined(message)
                ChargeResult.CHARGE_CANCELLED -> TransactionErrorDetails.ChargeCancelled(message)
                else -> TransactionErrorDetails.ChargeError(message)
            }
        }
    }

    /**
     * The failure is keyed by clientTransactionId, and maybeOnoTransactionId may be null.
     */
    data class ChargeTransactionFailed(
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails,
        private val maybeOnoTransactionId: String?,
        val clientTransactionId: String,
        private val includeReceiptInfo: Boolean
    ) : OnoApiResultAction()

    data class PollTransaction(private val reason: String) : Action.FullContentOnLog()

    /**
     * Poll failures identify the transaction by switchTransactionId rather than the client id.
     */
    data class PollTransactionFailed(
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails,
        val switchTransactionId: String,
        private val includeReceiptInfo: Boolean
    ) : OnoApiResultAction()

    data class PollTransactionResponse(
        val onoTransactionResult: OnoTransactionResult,
        override val httpStatusCode: Int?,
    ) : OnoApiResultAction()

    /**
     * Starts the confirmation flow for the current transaction
     */
    data class ConfirmCurrentTransaction(private val confirmReason: String) :
        Action.FullContentOnLog()

    data class TransactionConfirmed(override val httpStatusCode: Int?, val switchTransactionId: String) :
        OnoApiResultAction()

    data class TransactionConfirmationFailed(
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails,
        val switchTransactionId: String
    ) : OnoApiResultAction()

    /**
     * Starts the rejection flow for the current transaction
     */
    data class RejectCurrentTransaction(val rejectReason: String) : Action.FullContentOnLog()

    data class TransactionRejected(override val httpStatusCode: Int?, val switchTransactionId: String) :
        OnoApiResultAction()

    /**
     * Reports a rejection addressed by clientTransactionId. Its failure counterpart is
     * TransactionRejectionByIdFailed.
     */
    data class TransactionRejectedById(override val httpStatusCode: Int?, val clientTransactionId: String) :
        OnoApiResultAction()

    /**
     * The failure counterpart of TransactionRejected, keyed by the same switchTransactionId.
     */
    data class TransactionRejectionFailed(
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails,
        val switchTransactionId: String
    ) : OnoApiResultAction()

    data class TransactionRejectionByIdFailed(
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails,
        val clientTransactionId: String
    ) : OnoApiResultAction()
}
