/*
 * Defines the command messages for the ono payment module, each a value carrier with no behavior
 * of its own, extending one of the store's Command base classes. Commands built on
 * ContentOmittedOnLogCommand pass that base a short summary string, usually an id plus a request
 * or attempt number, instead of their full fields. Several commands carry a requestID, attempt
 * count, timeout or send delay, so those values travel with each request. Credentials appear as
 * SensitiveString and RKI request data as SensitiveMap rather than plain types.
 */
package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.Command

/**
 * OnoCommands holds no state and only serves as a namespace for the nested command types.
 */
class OnoCommands {

    data class UpdateBaseURL(val baseURL: String) : Command.LoggedOnDebugOnlyFullContent()
    data class UpdateMerchantIdentity(val id: String) : Command.FullContentOnLog()
    /**
     * The secret is typed as SensitiveString even though this command extends FullContentOnLog.
     */
    data class UpdateMerchantSecret(val secret: SensitiveString) : Command.FullContentOnLog()

    /**
     * The merchant has a transaction token, so payments can start.
     */
    data class ServiceReady(val onoMerchantId: String) : Command.FullContentOnLog()

    /**
     * The summary uses only transactionId and requestID and leaves out signatureBody, so id "t1"
     * with requestID 7 gives "t1 ,requestId=7".
     */
    data class SubmitSignature(
        val transactionId: String,
        val signatureBody: OnoSignatureBody,
        val timeoutSeconds: Int,
        val requestID: Int
    ) : Command.ContentOmittedOnLogCommand("$transactionId ,requestId=$requestID")

    data class AuthorizeTransaction(val chargeTransactionBody: OnoChargeTransactionBody, val bin: String?, val requestID: Int, val includeReceiptInfo: Boolean) : Command.FullContentOnLog()
    /**
     * The auth token is nullable.
     */
    data class ChargeTransaction(val chargeTransactionBody: OnoChargeTransactionBody, val requestID: Int, val onoAuthToken: SensitiveString?, val sendAfterDelayMillis: Long, val includeReceiptInfo: Boolean) : Command.FullContentOnLog()
    data class ConfirmTransaction(val confirmationFinalizationBody: OnoFinalizationBody, val requestID: Int, val sendAfterDelayMillis: Long) : Command.FullContentOnLog()

    /**
     * Both this and DelayBackgroundVoidTransaction carry an attempt counter and build the same
     * summary, so clientTransactionId "c9" at attempt 2 gives "c9 ,attempt=2".
     */
    data class BackgroundVoidTransaction(val transaction: Transaction, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("${transaction.clientTransactionId} ,attempt=$attempt")

    /**
     * Interpolating the Pair prints its toString, so "c9" at attempt 2 gives "c9 ,(attempt, 2)",
     * which differs from the other void summaries.
     */
    data class BackgroundVoidByClientId(val clientTransactionId: String, val voidBody: OnoRejectByClientIdBody, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("$clientTransactionId ,${"attempt" to attempt}")

    data class DelayBackgroundVoidTransaction(val transaction: Transaction, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("${transaction.clientTransactionId} ,attempt=$attempt")

    /**
     * The two concatenated literals give the same "c9 ,attempt=2" format as
     * DelayBackgroundVoidTransaction.
     */
    data class DelayBackgroundVoidTransactionByClientID(val clientTransactionId: String, val voidBody: OnoRejectByClientIdBody, val attempt: Int)
        : Command.ContentOmittedOnLogCommand("$clientTransactionId" +
                " ,attempt=$attempt")

    /**
     * Carries both the TransactionState expected after finalizing and a separate FinalizeState.
     */
    data class FinalizeTransaction(
            val switchTransactionId: String,
            val expectedFinalTransactionState: TransactionState,
            val finalizeState: FinalizeState,
            val finalizationBody: OnoFinalizationBody,
            val timeoutSeconds: Int,
            val requestID: Int
    ) : Command.FullContentOnLog()

    // The terminal to log in is handed in by whoever issues the command.
    class DeviceLogin(val terminal: Terminal?) : Command.ContentOmittedOnLogCommand()

    class ClearMerchant : Command.LoggedOnDebugOnlyFullContent()
    class ClearMerchantToken : Command.LoggedOnDebugOnlyFullContent()

    data class CheckForUpdates(val terminal: Terminal, val requestID: Int) : Command.ContentOmittedOnLogCommand("${terminal.serialNumber} ,requestId=$requestID")

    /**
     * RefundTransaction is a plain class rather than a data class, so it has no generated copy or
     * componentN functions.
     */
    class RefundTransaction(
        val chargeTransactionBody: OnoChargeTransactionBody,
        val bin: String?,
        val requestID: Int,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class PollChargeStatus(
        val clientTransactionId: String,
        val switchTransactionId: String,
        val requestID: Int,
        val sendAfterDelayMillis: Long,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class GetLastResponseByClientId(
        val clientTransactionId: String,
        val attempt: Int,
        val requestID: Int,
        val includeReceiptInfo: Boolean,
        val timeoutSeconds: Int
    ) : Command.FullContentOnLog()

    /**
     * Unlike GetLastResponseByClientId, this variant carries no timeoutSeconds.
     */
    data class GetLastResponseByClientIdAfterPending(
        val clientTransactionId: String,
        val attempt: Int,
        val requestID: Int,
        val includeReceiptInfo: Boolean
    ) : Command.FullContentOnLog()

    data class RejectTransaction(
        val rejectionFinalizationBody: OnoFinalizationBody,
        val requestID: Int,
        val sendAfterDelayMillis: Long
    ) : Command.FullContentOnLog()

    data class RejectTransactionByClientId(
        val rejectionBody: OnoRejectByClientIdBody,
        val requestID: Int,
        val sendAfterDelayMillis: Long
    ) : Command.FullContentOnLog()

    /**
     * The summary holds the terminal serial number and requestID only, so rkiRequestData is left
     * out, for example "SN1, requestID=5".
     */
    data class ProcessRkiServerRequest(
        val terminal: Terminal,
        val rkiRequestData: SensitiveMap,
        val requestID: Int
    ) : Command.ContentOmittedOnLogCommand(
        "${terminal.serialNumber}, requestID=$requestID"
    )

    data class ServiceNotReady(
        val errorDetails: ErrorDetails
    ) : Command.FullContentOnLog()

    /**
     * Results come back through the onComplete and onError callbacks. Because this is a data
     * class, equality compares those lambdas by reference. The field is spelled requestId here but
     * requestID elsewhere.
     */
    data class LookupTransactionByClientId(
        val clientTransactionId: String,
        val onoAuthToken: SensitiveString?,
        val onComplete: (OnoTransactionLookupResult) -> Unit,
        val onError: (ErrorDetails) -> Unit,
        val includeReceiptInfo: Boolean,
        val requestId: Int
    ) : Command.FullContentOnLog()

    /**
     * String plus appends the map's toString, so serial "SN1" with requestID 5 and attempt 2 gives
     * "SN1{requestID=5, attempt=2}", with no separator after the serial number.
     */
    data class RetryRkiServerRequest(
        val terminal: Terminal,
        val rkiRequestData: SensitiveMap,
        val requestID: Int,
        val attempt: Int
    ) : Command.ContentOmittedOnLogCommand(
        terminal.serialNumber +
                mapOf(
                    "requestID" to requestID,
                    "attempt" to attempt
                )
    )
}
