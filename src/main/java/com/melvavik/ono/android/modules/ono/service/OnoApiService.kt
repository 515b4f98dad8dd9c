/*
 * Connects the SDK's store to the Ono REST API. Each operation either runs a request object
 * against the current API interface or, when no interface exists yet, dispatches an
 * operation-specific failure action so the store still learns the outcome. The interface exists
 * only after baseURLUpdated succeeds. Merchant id, merchant token and correlation id live on the
 * factory's shared interceptor, so those setters affect every later request. Several operations
 * pass their call through maybeDelayed with a request id and delay. Retry helpers use the SDK
 * timer factory to post requests again or dispatch commands again after a wait.
 */
package com.melvavik.ono.android.modules.ono.service

import com.melvavik.ono.android.api.BaseApiFactory
import com.melvavik.ono.android.api.OnoApiInterface
import com.melvavik.ono.android.api.model.ApiError
import com.melvavik.ono.android.utils.call
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoLoginBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.ono.OnoCommands
import com.melvavik.ono.common.modules.ono.service.OnoApiServiceProtocol
import com.melvavik.ono.common.modules.qr.QRTransactionActions
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.modules.transaction.models.Unclassified
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.OnoSdkUtils

/**
 * Holds the mutable API interface and the factory whose interceptor carries per-merchant and
 * per-transaction values; every action it emits goes through the dispatch function handed to the
 * protocol base class.
 */
class OnoApiService(dispatch: (Action) -> Unit) : OnoApiServiceProtocol(dispatch) {

    private val baseTag = "OnoSDK> OnoApiService>"
    /**
     * Builds a per-request log tag, e.g. requestID 7 gives "OnoSDK> OnoApiService> 7>".
     */
    override fun tag(requestID: Int): String {return "$baseTag $requestID>"}

    /**
     * Kept for the life of the service: its interceptor is the one shared store for merchant id,
     * token and correlation id, and its clazz simple name labels every NullApiInterface error.
     */
    internal val apiFactory = BaseApiFactory(OnoApiInterface::class.java, baseTag)
    /**
     * Null until baseURLUpdated succeeds; while null, every request method takes its failure path
     * and no call object runs.
     */
    private var apiInterface: OnoApiInterface? = null

    override fun updateClientTransactionId(clientTransactionId: String?) {
        // Stored as given, so passing null overwrites any earlier correlation id with null.
        apiFactory.interceptor.xCorrelationID = clientTransactionId
    }

    @Throws(IllegalArgumentException::class)
    override fun baseURLUpdated(baseUrl: String) {
        // If createApi throws, the assignment never happens, so apiInterface keeps its previous
        // value (null on first use) and the exception reaches the caller.
        apiInterface = apiFactory.createApi(baseUrl)
    }

    override fun merchantIdentityUpdated(id: String) {
        apiFactory.interceptor.onoMerchantId = id
    }

    override fun merchantSecretUpdated(secret: SensitiveString) {
        apiFactory.interceptor.onoMerchantToken = secret
    }

    /**
     * A missing interface dispatches PollTransactionFailed tagged with the switch transaction id
     * and receipt flag; otherwise the poll call object is handed to maybeDelayed with requestID
     * and sendAfterDelayMillis.
     */
    override fun pollChargeStatus(
            clientTransactionId: String,
            switchTransactionId: String,
            requestID: Int,
            sendAfterDelayMillis: Long,
            includeReceiptInfo: Boolean
    ) {
        // The error names the API interface class by its simple name, so the failure action
        // records which interface was absent.
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        withApiInterface(
                QRTransactionActions.PollTransactionFailed(null, nai, switchTransactionId, includeReceiptInfo)
        ) { api ->
            maybeDelayed(requestID, sendAfterDelayMillis, PollChargeStatusCall(
                    api, clientTransactionId, switchTransactionId, includeReceiptInfo, this))
        }
    }

    override fun clearMerchant() {
        // Clears both merchant id and token, whereas clearMerchantSecret below leaves the id in
        // place.
        apiFactory.interceptor.onoMerchantId = null
        apiFactory.interceptor.onoMerchantToken = null
    }

    override fun clearMerchantSecret() {
        apiFactory.interceptor.onoMerchantToken = null
    }

    override fun postRkiRequest(terminal: Terminal, rkiRequestMap: SensitiveMap, requestID: Int, attempt: Int) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // The failure action echoes terminal, request map, requestID and attempt, and the call
        // object itself is the function run against the interface.
        withApiInterface(
                OnoActions.RkiServerRequestFailed(terminal, rkiRequestMap, nai, requestID, attempt, null),
                RkiRequestCall(terminal, rkiRequestMap, this, requestID, attempt)
        )
    }

    override fun silentVoidTransaction(transaction: Transaction, attempt: Int) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // A missing interface is reported through BackgroundVoidResult, carrying the
        // NullApiInterface error and the unchanged attempt count.
        withApiInterface(
                OnoActions.BackgroundVoidResult(transaction, attempt, null, nai),
                SilentVoidTransactionCall(transaction, attempt, this)
        )
    }

    override fun silentVoidTransactionByClientId(clientTransactionId: String, voidBody: OnoRejectByClientIdBody,
                                                 attempt: Int) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        withApiInterface(
                OnoActions.BackgroundVoidByClientIdResult(clientTransactionId, voidBody, attempt, null, nai),
                SilentVoidByClientIdCall(clientTransactionId, voidBody, this, attempt)
        )
    }

    /**
     * Results go to the caller's onComplete and onError callbacks; the missing-interface case is
     * handled by LookupByClientIdDispatch, which is given onError and this service.
     */
    override fun lookupTransactionByClientId(clientTransactionId: String, onoAuthToken: SensitiveString?,
                                             onComplete: (OnoTransactionLookupResult) -> Unit,
                                             onError: (ErrorDetails) -> Unit,
                                             includeReceiptInfo: Boolean,
                                             requestID: Int) {
        // Keeps an already stored merchant token and falls back to onoAuthToken only when none is
        // set; the chosen token stays on the shared interceptor for later requests until
        // clearMerchant or clearMerchantSecret sets it to null.
        withApiInterface(
                LookupByClientIdDispatch(onError, this)
        ) { api ->
            apiFactory.interceptor.onoMerchantToken = apiFactory.interceptor.onoMerchantToken ?: onoAuthToken
            // The client transaction id fills two arguments of the request; the response handler
            // receives onComplete, the id and onError, and the error handler receives onError and
            // this service.
            api.getLastTransactionResponseByClientTransactionId(
                    clientTransactionId, clientTransactionId, includeReceiptInfo)
                    .call(LookupByClientIdResponseHandler(onComplete, clientTransactionId, onError),
                            LookupByClientIdErrorHandler(onError, this))
        }
    }

    override fun lookupTransactionAfterPending(clientTransactionId: String,
                                               attempt: Int, requestID: Int,
                                               includeReceiptInfo: Boolean) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // The lookup runs inside LookupAfterPendingTimer with the current attempt; the
        // missing-interface action here carries no attempt count.
        withApiInterface(
                OnoActions.GetLastResponseByClientIdFailedAfterPending(clientTransactionId, nai, null),
                LookupAfterPendingTimer(attempt, clientTransactionId, includeReceiptInfo, this)
        )
    }

    override fun retryTransactionAuthorization(
            clientTransactionId: String,
            attempt: Int,
            requestID: Int,
            includeReceiptInfo: Boolean,
            timeoutSeconds: Int
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // Unlike the after-pending lookup, this failure action keeps the attempt count, and the
        // call object also receives timeoutSeconds.
        withApiInterface(
                OnoActions.GetLastResponseByClientIdFailed(clientTransactionId, nai, null, attempt),
                RetryTransactionAuthorizationCall(
                        timeoutSeconds, clientTransactionId, includeReceiptInfo, this, attempt)
        )
    }

    override fun retryRkiServerRequest(terminal: Terminal, rkiRequestMap: SensitiveMap, requestID: Int, attempt: Int) {
        // Waits attempt seconds, e.g. attempt 3 gives 3000 ms, then posts again with the same
        // attempt value; this method does not increment it. Multiplying by 1000L keeps the
        // arithmetic in Long.
        OnoSDK.timerFactory().startTimer(attempt * 1000L, {
            postRkiRequest(terminal, rkiRequestMap, requestID, attempt)
        })
    }

    override fun delaySilentVoidCall(transaction: Transaction, attempt: Int) {
        // Waits rejectAttemptDelayInSecond(attempt) seconds converted to milliseconds, then
        // dispatches a new void command with attempt + 1, so the next void goes back through the
        // store rather than calling silentVoidTransaction directly.
        OnoSDK.timerFactory().startTimer(OnoSdkUtils.rejectAttemptDelayInSecond(attempt) * 1000L, {
            dispatch(TransactionCommands.BackgroundVoidTransaction(transaction, attempt + 1))
        })
    }

    override fun delaySilentVoidByClientIDCall(clientTransactionId: String, voidBody: OnoRejectByClientIdBody,
                                               attempt: Int) {
        // Same scheme as delaySilentVoidCall: the delay comes from the current attempt, and the
        // next void (not another delay) carries attempt + 1.
        OnoSDK.timerFactory().startTimer(OnoSdkUtils.rejectAttemptDelayInSecond(attempt) * 1000L, {
            dispatch(OnoActions.BackgroundVoidByClientId(clientTransactionId, voidBody, attempt + 1))
        })
    }

    override fun deviceLogin(deviceLoginBody: OnoLoginBody) {
        // With no interface, the same DeviceLogin action for this body is dispatched instead of a
        // failure action.
        withApiInterface(
                OnoActions.DeviceLogin(deviceLoginBody),
                DeviceLoginCall(deviceLoginBody, this)
        )
    }

    override fun chargeTransaction(
            chargeTransactionBody: OnoChargeTransactionBody,
            requestID: Int,
            onoAuthToken: SensitiveString?,
            sendAfterDelayMillis: Long,
            includeReceiptInfo: Boolean
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // The body's client transaction id is carried as the correlation value in the failure
        // action; the interceptor's xCorrelationID is not changed here.
        val correlationID = chargeTransactionBody.clientTransactionId
        withApiInterface(
                QRTransactionActions.ChargeTransactionFailed(null, nai, null, correlationID, includeReceiptInfo)
        ) { api ->
            apiFactory.interceptor.onoMerchantToken = apiFactory.interceptor.onoMerchantToken ?: onoAuthToken
            // The same token fallback as the lookup is applied before maybeDelayed is reached.
            maybeDelayed(requestID, sendAfterDelayMillis, ChargeTransactionCall(
                        api, chargeTransactionBody, includeReceiptInfo, this))
        }
    }

    override fun refundTransaction(
            chargeTransactionBody: OnoChargeTransactionBody,
            bin: String?,
            requestID: Int,
            includeReceiptInfo: Boolean
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // A missing interface is reported as AuthorizationFailed, the same action
        // authorizeTransaction uses, so the store cannot tell the two apart on this path.
        withApiInterface(TransactionActions.AuthorizationFailed(nai, null),
                RefundTransactionCall(chargeTransactionBody, bin, includeReceiptInfo, this))
    }

    override fun authorizeTransaction(
            chargeTransactionBody: OnoChargeTransactionBody,
            bin: String?,
            requestID: Int,
            includeReceiptInfo: Boolean
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // Differs from refundTransaction only in the call object it runs.
        withApiInterface(
                TransactionActions.AuthorizationFailed(nai, null),
                AuthorizeTransactionCall(chargeTransactionBody, bin, includeReceiptInfo, this)
        )
    }

    override fun confirmTransaction(
            confirmationFinalizationBody: OnoFinalizationBody,
            requestID: Int,
            sendAfterDelayMillis: Long
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        val transactionId = confirmationFinalizationBody.transactionId
        // The failure carries only the body's transactionId; the confirm call goes through
        // maybeDelayed like charge and poll.
        withApiInterface(
                QRTransactionActions.TransactionConfirmationFailed(null, nai, transactionId)
        ) { api ->
            maybeDelayed(requestID, sendAfterDelayMillis,
                    ConfirmTransactionCall(api, confirmationFinalizationBody, this))
        }
    }

    override fun rejectTransaction(
            rejectionFinalizationBody: OnoFinalizationBody,
            requestID: Int,
            sendAfterDelayMillis: Long
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        val transactionId = rejectionFinalizationBody.transactionId
        // Mirrors confirmTransaction, using TransactionRejectionFailed and RejectTransactionCall.
        withApiInterface(
                QRTransactionActions.TransactionRejectionFailed(null, nai, transactionId)
        ) { api ->
            maybeDelayed(requestID, sendAfterDelayMillis,
                    RejectTransactionCall(api, rejectionFinalizationBody, this))
        }
    }

    override fun rejectTransactionByClientTransactionId(
            rejectionBody: OnoRejectByClientIdBody,
            requestID: Int,
            sendAfterDelayMillis: Long
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        val clientTransactionId = rejectionBody.clientTransactionId
        // The failure is keyed by the body's clientTransactionId, not by a server transaction id.
        withApiInterface(
                QRTransactionActions.TransactionRejectionByIdFailed(null, nai, clientTransactionId)
        ) { api ->
            maybeDelayed(requestID, sendAfterDelayMillis,
                    RejectByIdCall(api, rejectionBody, this))
        }
    }

    override fun finalizeTransaction(
            transactionId: String,
            transactionState: TransactionState,
            finalizeState: FinalizeState,
            finalizationBody: OnoFinalizationBody,
            timeoutSeconds: Int,
            requestID: Int
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // The failure echoes transactionId, finalizeState and the body; transactionState and
        // timeoutSeconds go only to the call object.
        withApiInterface(
                OnoActions.FinalizationFailed(transactionId, finalizeState, finalizationBody, nai, null),
                FinalizeTransactionCall(
                        timeoutSeconds, finalizeState, finalizationBody, transactionId, this, transactionState)
        )
    }

    override fun submitTransactionSignature(
            transactionId: String,
            signatureBody: OnoSignatureBody,
            timeoutSeconds: Int,
            requestID: Int
    ) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // The failure echoes transactionId and the signature body, while timeoutSeconds reaches
        // only the call object.
        withApiInterface(
                OnoActions.SubmitSignatureFailed(transactionId, signatureBody, nai, null),
                SubmitTransactionSignatureCall(timeoutSeconds, signatureBody, transactionId, this)
        )
    }

    override fun checkForUpdates(terminal: Terminal, requestID: Int) {
        val nai = Unclassified.NullApiInterface(apiFactory.clazz.simpleName)
        // The terminal goes only to the call object; a missing interface dispatches
        // CheckForUpdatesFailed with no terminal details.
        withApiInterface(
                OnoActions.CheckForUpdatesFailed(nai, null),
                CheckForUpdatesCall(terminal, this)
        )
    }

    /**
     * Maps transport errors onto Http details: connection, timeout and IO errors each get their
     * own type, and any other ApiError subtype falls to otherNetworkError; code and message pass
     * through unchanged in every branch.
     */
    internal fun getErrorDetails(apiError: ApiError): ErrorDetails = when(apiError) {
        is ApiError.Connection -> Http.NoConnection(apiError.code, apiError.message)
        is ApiError.Timeout -> Http.ConnectionTimeout(apiError.code, apiError.message)
        is ApiError.IOError -> Http.IOError(apiError.code, apiError.message)
        else -> Http.otherNetworkError(apiError.code, apiError.message)
    }

    /**
     * Wraps a prebuilt failure action in a lambda that dispatches it, so the action is dispatched
     * only when no interface exists.
     */
    fun withApiInterface(nullInterfaceAction: Action, functionOfInterface: (OnoApiInterface) -> Unit) =
            withApiInterface({ dispatch(nullInterfaceAction)}, functionOfInterface)

    // Runs functionOfInterface when an API interface exists, otherwise falls back to nullInterfaceFunction
    fun <T> withApiInterface(nullInterfaceFunction: () -> T, functionOfInterface: (OnoApiInterface) -> Unit) {
        // The elvis fires only when apiInterface is null, because let returns Unit, which is never
        // null; the fallback's T result is discarded.
        apiInterface?.let(functionOfInterface) ?: nullInterfaceFunction()
    }

}
