package com.melvavik.ono.common.modules.ono

import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoLoginBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoDeviceLoginResult
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.store.Action

/**
 * Actions of the Ono (payments API) module: set-up from the app, and the results the
 * OnoApiService reports back
 */
internal sealed class OnoActions : Action.Group() {
    data class SetOnoURL(val url: String) : Action.FullContentOnLog()
    data class IdentifyMerchant(val id: String) : Action.FullContentOnLog()

    /**
     * With removeCachedToken the merchant's cached transaction token is cleared too.
     */
    data class ClearMerchant(val removeCachedToken: Boolean = false) : Action.FullContentOnLog()
    data class ClearMerchantToken(val removeCachedToken: Boolean) : Action.FullContentOnLog()

    data class FetchedMerchantSecret(val secret: SensitiveString) : Action.FullContentOnLog()
    data class FetchOnoAuthenticationTokenFailed(
        val onoMerchantId: String,
        val errorDetails: ErrorDetails
    ) : Action.FullContentOnLog()
    class GetServiceStatus : Action.FullContentOnLog()

    data class DeviceLogin(val body: OnoLoginBody) : Action.ContentOmittedOnLogAction()
    data class DeviceLoginResponse(
        val loginData: OnoDeviceLoginResult,
        val statusCode: Int
    ) : Action.ContentOmittedOnLogAction(statusCode)

    // Authorization
    data class AuthorizationFailed(
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails,
        val maybeOnoTransactionId: String?,
        val clientTransactionId: String? = null
    ) : OnoApiResultAction()

    data class AuthorizationResponse(
        val onoTransactionResult: OnoTransactionResult,
        val attempt: Int,
        val receiptInfo: Boolean,
        override val httpStatusCode: Int?
    ) : ContentOmittedOnLogOnoApiResultAction(onoTransactionResult.switchTransactionId)

    data class RefundResponse(
        val onoTransactionResult: OnoTransactionResult,
        val attempt: Int,
        val receiptInfo: Boolean,
        override val httpStatusCode: Int?
    ) : ContentOmittedOnLogOnoApiResultAction(onoTransactionResult.switchTransactionId)

    data class GetLastResponseByClientId(
        val clientTransactionId: String,
        val attempt: Int = 0,
        val errorDetails: ErrorDetails,
        val includeReceiptInfo: Boolean,
        val maybeOnoTransactionId: String? = null
    ) : Action.FullContentOnLog()

    data class GetLastResponseByClientIdFailed(
        val clientTransactionId: String,
        val errorDetails: ErrorDetails,
        override val httpStatusCode: Int?,
        val attempt: Int
    ) : OnoApiResultAction()

    data class GetLastResponseByClientIdFailedAfterPending(
        val clientTransactionId: String,
        val errorDetails: ErrorDetails,
        override val httpStatusCode: Int?
    ) : OnoApiResultAction()

    data class ScheduledLookupTimeoutReached(
        val clientTransactionId: String,
        val includeReceiptInfo: Boolean,
        val attempt: Int
    ) : Action.FullContentOnLog()

    /**
     * A lookup of a transaction by its client id; the outcome goes to the given callbacks.
     */
    class LookupTransactionByClientId(
        val clientTransactionUUID: String,
        val onComplete: (OnoTransactionLookupResult) -> Unit,
        val onError: (ErrorDetails) -> Unit,
        val includeReceiptInfo: Boolean
    ) : Action.ContentOmittedOnLogAction(clientTransactionUUID)

    // Finalization
    data class FinalizationFailed(
        val transactionId: String,
        val finalizeState: FinalizeState,
        val finalizationBody: OnoFinalizationBody,
        val errorDetails: ErrorDetails,
        override val httpStatusCode: Int?
    ) : OnoApiResultAction()

    data class FinalizationResponse(
        val transactionState: TransactionState,
        val message: String? = null,
        val switchTransactionId: String
    ) : Action.FullContentOnLog()

    data class FinalizationTimeoutReached(
        val transactionId: String,
        val transactionState: TransactionState,
        val finalizeState: FinalizeState,
        val finalizationBody: OnoFinalizationBody
    ) : Action.FullContentOnLog()

    // Signature
    data class SubmitSignatureFailed(
        val transactionId: String,
        val signatureBody: OnoSignatureBody,
        val errorDetails: ErrorDetails,
        override val httpStatusCode: Int?
    ) : OnoApiResultAction()

    data class SignatureSubmittedSuccessfully(val transactionId: String) : Action.FullContentOnLog()
    data class SignatureSubmissionTimeoutReached(
        val transactionId: String,
        val signatureBody: OnoSignatureBody
    ) : Action.FullContentOnLog()

    // Voids
    data class BackgroundVoidResult(
        val transaction: Transaction,
        val attempt: Int,
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails? = null
    ) : ContentOmittedOnLogOnoApiResultAction("${transaction.clientTransactionId} ,attempt=$attempt")

    data class BackgroundVoidByClientId(
        val clientTransactionId: String,
        val voidBody: OnoRejectByClientIdBody,
        val attempt: Int
    ) : Action.ContentOmittedOnLogAction("$clientTransactionId ,attempt=$attempt")

    data class BackgroundVoidByClientIdResult(
        val clientTransactionId: String,
        val voidBody: OnoRejectByClientIdBody,
        val attempt: Int,
        override val httpStatusCode: Int?,
        val errorDetails: ErrorDetails? = null
    ) : ContentOmittedOnLogOnoApiResultAction("$clientTransactionId ,attempt=$attempt")

    // Remote key injection
    data class RkiServerRequestFailed(
        val terminal: Terminal,
        val rkiRequestMap: SensitiveMap,
        val errorDetails: ErrorDetails,
        val requestID: Int,
        val attempt: Int,
        override val httpStatusCode: Int?
    ) : OnoApiResultAction()

    data class RkiServerResponse(
        val terminal: Terminal,
        val rkiResponseData: SensitiveMap,
        val requestID: Int,
        override val httpStatusCode: Int?
    ) : OnoApiResultAction()

    // Terminal updates
    data class CheckForUpdatesFailed(
        val errorMessage: ErrorDetails,
        val statusCode: Int?
    ) : Action.FullContentOnLog()
}
