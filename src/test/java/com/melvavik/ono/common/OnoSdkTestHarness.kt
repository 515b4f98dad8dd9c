/*
 * Starts OnoSDK once per Robolectric sandbox, and replaces Core, the payments API, logging,
 * storage, timers, formatting, translation and TLV decoding with in-memory objects. Core answers
 * authentication and token fetches at once through its dispatch. The payments API only records its
 * calls, unless a test has put an answer for that function name in onoAnswers. Everything the core
 * sends to readers is collected by one command driver into `commands`. Timers post to the main
 * looper, so a test advances them by idling the looper, and all the recording lists persist until
 * a test clears them.
 */
package com.melvavik.ono.common

import android.os.Handler
import android.os.Looper
import com.melvavik.ono.common.api.bodies.OnoChargeTransactionBody
import com.melvavik.ono.common.api.bodies.OnoFinalizationBody
import com.melvavik.ono.common.api.bodies.OnoLoginBody
import com.melvavik.ono.common.api.bodies.OnoRejectByClientIdBody
import com.melvavik.ono.common.api.bodies.OnoSignatureBody
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.enums.NetworkConnectionType
import com.melvavik.ono.common.localisation.IFormat
import com.melvavik.ono.common.localisation.ITranslate
import com.melvavik.ono.common.logging.ILogger
import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.OnoNetworkConnectionInfo
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.core.CoreActions
import com.melvavik.ono.common.modules.core.models.DebuggingInfo
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.modules.core.service.CoreApiServiceProtocol
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.ono.service.OnoApiServiceProtocol
import com.melvavik.ono.common.modules.segment.ISegmentService
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.tlv.TLVDecoderServiceProtocol
import com.melvavik.ono.common.modules.transaction.enums.FinalizeState
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.Http
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Transaction
import com.melvavik.ono.common.persist.IPersistentStorage
import com.melvavik.ono.common.persist.PersistenceService
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver
import com.melvavik.ono.common.store.StateMachine
import com.melvavik.ono.common.store.StoreData
import com.melvavik.ono.common.store.StoreListener
import com.melvavik.ono.common.timer.ITimerFactory
import com.melvavik.ono.common.timer.ITimerJob

/**
 * Starts OnoSDK once per Robolectric sandbox, with the Core and payments API protocols answered
 * in-process (the Android layer's HTTP services are not used). The services report back through
 * OnoSDK.getDispatch, i.e. on the main looper, as the real ones do; tests idle the main looper.
 * Every call the core makes is recorded in [calls]; the answers can be set per test.
 */
internal object OnoSdkTestHarness {
    /**
     * Entries look like "core.name(arg)" for Core and like "ono.name", with no arguments, for the
     * payments API; tests match these exact strings and their order.
     */
    val calls = mutableListOf<String>()

    /** Every command the store sends to the drivers (what the readers would receive). */
    val commands = mutableListOf<Command>()

    /** Transaction tokens Core hands out, per merchant id. A merchant without one gets no token. */
    val coreTransactionTokens = mutableMapOf<String, String>()

    /** Answers of the payments API, keyed by the protocol function name; unset ones only record. */
    val onoAnswers = mutableMapOf<String, (args: List<Any?>, dispatch: (Action) -> Unit) -> Unit>()

    /**
     * Both dispatch functions are taken from OnoSDK when this object is first used, which is
     * before start() instantiates the SDK.
     */
    val coreApi = object : CoreApiServiceProtocol(OnoSDK.getDispatch("CoreApiService")) {
        override fun baseURLUpdated(baseUrl: String) { calls += "core.baseURLUpdated($baseUrl)" }
        // Answers at once with ServiceAuthenticated carrying the same token, with no network call.
        override fun authenticationUpdated(authenticationToken: SensitiveString?, integrationAuthentication: IntegrationAuthentication?) {
            calls += "core.authenticationUpdated"
            dispatch(CoreActions.ServiceAuthenticated(authenticationToken, integrationAuthentication))
        }
        override fun clearAuthentication() {
            calls += "core.clearAuthentication"
            dispatch(CoreActions.ServiceNotAuthenticated())
        }
        override fun fetchUserFeatures() { calls += "core.fetchUserFeatures" }
        // A merchant in coreTransactionTokens gets FetchedMerchantSecret with its token, which
        // leads to ono.merchantSecretUpdated. Any other merchant gets RetryFetchOnoAuthToken;
        // MerchantSetupTest shows that this ends after four fetches in all and leaves the merchant
        // without a token.
        override fun fetchOnoAuthenticationToken(
            onoMerchantId: String,
            coreUserAuthenticationToken: SensitiveString?,
            coreIntegrationAuthentication: IntegrationAuthentication?
        ) {
            calls += "core.fetchOnoAuthenticationToken($onoMerchantId)"
            val token = coreTransactionTokens[onoMerchantId]
            if (token == null) {
                dispatch(CoreActions.RetryFetchOnoAuthToken(onoMerchantId, Http.NullOnoAuthenticationToken(200)))
            } else {
                dispatch(OnoActions.FetchedMerchantSecret(SensitiveString(token)))
            }
        }
        // These only record the call and dispatch nothing, so the core gets no answer to them.
        override fun linkThisDeviceWithTerminal(deviceTerminalMap: Map<String, String>) { calls += "core.linkThisDeviceWithTerminal" }
        override fun linkThisDeviceWithBusiness(deviceMap: Map<String, String>) { calls += "core.linkThisDeviceWithBusiness" }
        override fun rkiSuccessful(serialNumber: String) { calls += "core.rkiSuccessful($serialNumber)" }
        override fun transactionApproved(clientTransactionId: String, debuggingInfo: DebuggingInfo) { calls += "core.transactionApproved($clientTransactionId)" }
        override fun transactionFailed(clientTransactionId: String, debuggingInfo: DebuggingInfo) { calls += "core.transactionFailed($clientTransactionId)" }
        override fun backgroundTransactionApproved(clientTransactionId: String, debuggingInfo: String) { calls += "core.backgroundTransactionApproved($clientTransactionId)" }
        override fun backgroundTransactionFailed(clientTransactionId: String, debuggingInfo: String) { calls += "core.backgroundTransactionFailed($clientTransactionId)" }
        override fun updateClientTransactionId(clientTransactionId: String?) { calls += "core.updateClientTransactionId($clientTransactionId)" }
        override fun clearCachedTransactionToken(onoMerchantId: String?) { calls += "core.clearCachedTransactionToken($onoMerchantId)" }
    }

    val onoApi = object : OnoApiServiceProtocol(OnoSDK.getDispatch("OnoApiService")) {
        // Records only the function name, then runs the answer stored under exactly that name,
        // passing the arguments as a list in parameter order and this service's dispatch. For
        // example, for authorizeTransaction args[0] is the charge body and args[3] is
        // includeReceiptInfo. With no stored answer nothing is dispatched.
        private fun call(name: String, vararg args: Any?) {
            calls += "ono.$name"
            onoAnswers[name]?.invoke(args.toList(), dispatch)
        }

        override fun authorizeTransaction(chargeTransactionBody: OnoChargeTransactionBody, bin: String?, requestID: Int, includeReceiptInfo: Boolean) =
            call("authorizeTransaction", chargeTransactionBody, bin, requestID, includeReceiptInfo)
        override fun deviceLogin(deviceLoginBody: OnoLoginBody) = call("deviceLogin", deviceLoginBody)
        override fun refundTransaction(chargeTransactionBody: OnoChargeTransactionBody, bin: String?, requestID: Int, includeReceiptInfo: Boolean) =
            call("refundTransaction", chargeTransactionBody, bin, requestID, includeReceiptInfo)
        override fun chargeTransaction(chargeTransactionBody: OnoChargeTransactionBody, requestID: Int, onoAuthToken: SensitiveString?, sendAfterDelayMillis: Long, includeReceiptInfo: Boolean) =
            call("chargeTransaction", chargeTransactionBody, requestID, onoAuthToken, sendAfterDelayMillis, includeReceiptInfo)
        override fun rejectTransactionByClientTransactionId(rejectionBody: OnoRejectByClientIdBody, requestID: Int, sendAfterDelayMillis: Long) =
            call("rejectTransactionByClientTransactionId", rejectionBody, requestID, sendAfterDelayMillis)
        override fun rejectTransaction(rejectionFinalizationBody: OnoFinalizationBody, requestID: Int, sendAfterDelayMillis: Long) =
            call("rejectTransaction", rejectionFinalizationBody, requestID, sendAfterDelayMillis)
        override fun confirmTransaction(confirmationFinalizationBody: OnoFinalizationBody, requestID: Int, sendAfterDelayMillis: Long) =
            call("confirmTransaction", confirmationFinalizationBody, requestID, sendAfterDelayMillis)
        override fun postRkiRequest(terminal: Terminal, rkiRequestMap: SensitiveMap, requestID: Int, attempt: Int) =
            call("postRkiRequest", terminal, rkiRequestMap, requestID, attempt)
        override fun retryRkiServerRequest(terminal: Terminal, rkiRequestMap: SensitiveMap, requestID: Int, attempt: Int) =
            call("retryRkiServerRequest", terminal, rkiRequestMap, requestID, attempt)
        override fun checkForUpdates(terminal: Terminal, requestID: Int) = call("checkForUpdates", terminal, requestID)
        override fun lookupTransactionAfterPending(clientTransactionId: String, attempt: Int, requestID: Int, includeReceiptInfo: Boolean) =
            call("lookupTransactionAfterPending", clientTransactionId, attempt, requestID, includeReceiptInfo)
        override fun updateClientTransactionId(clientTransactionId: String?) = call("updateClientTransactionId", clientTransactionId)
        override fun merchantIdentityUpdated(id: String) = call("merchantIdentityUpdated", id)
        override fun merchantSecretUpdated(secret: SensitiveString) = call("merchantSecretUpdated", secret)
        override fun baseURLUpdated(baseUrl: String) = call("baseURLUpdated", baseUrl)
        override fun clearMerchant() = call("clearMerchant")
        override fun clearMerchantSecret() = call("clearMerchantSecret")
        // Returns a tag without recording a call, so request id 7 gives "OnoApi#7".
        override fun tag(requestID: Int): String = "OnoApi#$requestID"
        override fun pollChargeStatus(clientTransactionId: String, switchTransactionId: String, requestID: Int, sendAfterDelayMillis: Long, includeReceiptInfo: Boolean) =
            call("pollChargeStatus", clientTransactionId, switchTransactionId, requestID, sendAfterDelayMillis, includeReceiptInfo)
        override fun finalizeTransaction(transactionId: String, transactionState: TransactionState, finalizeState: FinalizeState, finalizationBody: OnoFinalizationBody, timeoutSeconds: Int, requestID: Int) =
            call("finalizeTransaction", transactionId, transactionState, finalizeState, finalizationBody, timeoutSeconds, requestID)
        override fun submitTransactionSignature(transactionId: String, signatureBody: OnoSignatureBody, timeoutSeconds: Int, requestID: Int) =
            call("submitTransactionSignature", transactionId, signatureBody, timeoutSeconds, requestID)
        // The callbacks are passed to the answer as args[2] and args[3]; neither runs unless an
        // answer calls it.
        override fun lookupTransactionByClientId(
            clientTransactionId: String,
            onoAuthToken: SensitiveString?,
            onComplete: (result: OnoTransactionLookupResult) -> Unit,
            onError: (errorDetails: ErrorDetails) -> Unit,
            includeReceiptInfo: Boolean,
            requestID: Int
        ) = call("lookupTransactionByClientId", clientTransactionId, onoAuthToken, onComplete, onError, includeReceiptInfo, requestID)
        override fun retryTransactionAuthorization(clientTransactionId: String, attempt: Int, requestID: Int, includeReceiptInfo: Boolean, timeoutSeconds: Int) =
            call("retryTransactionAuthorization", clientTransactionId, attempt, requestID, includeReceiptInfo, timeoutSeconds)
        override fun delaySilentVoidCall(transaction: Transaction, attempt: Int) = call("delaySilentVoidCall", transaction, attempt)
        override fun silentVoidTransaction(transaction: Transaction, attempt: Int) = call("silentVoidTransaction", transaction, attempt)
        override fun delaySilentVoidByClientIDCall(clientTransactionId: String, voidBody: OnoRejectByClientIdBody, attempt: Int) =
            call("delaySilentVoidByClientIDCall", clientTransactionId, voidBody, attempt)
        override fun silentVoidTransactionByClientId(clientTransactionId: String, voidBody: OnoRejectByClientIdBody, attempt: Int) =
            call("silentVoidTransactionByClientId", clientTransactionId, voidBody, attempt)
    }

    /** Keeps the log lines in memory; time is the JVM's. */
    private val logger = object : ILogger {
        // Each line is "LEVEL message"; metadata and component are dropped.
        val lines = mutableListOf<String>()
        override fun logMessage(logLevel: LogLevel, message: String, metadata: Map<Any, Any>?, component: String?) {
            lines += "$logLevel $message"
        }
        // Nothing is uploaded, and no bill is ever reported to exist.
        override fun uploadLogFile(clientBillIdentifier: String, minLogLevel: Int, excludeComponents: Array<String?>?, excludeRegex: String?) = false
        override fun uploadLogsInRange(startDate: Long, endDate: Long, logLevel: Int) {}
        // Hands the given value straight back.
        override fun setMetaValue(key: String, value: Any): Any = value
        override fun setClientBillIdentifier(clientBillIdentifier: String) {}
        override fun checkExists(clientBillIdentifier: String) = false
        // What the Android logger reports about the app and device; the payment bodies read it.
        override val globalMetadata: Map<String, Any> = mapOf(
            Logger.KEY_APP_PACKAGE_NAME to "test.app", Logger.KEY_APP_VERSION to "1.0", Logger.KEY_ONO_SDK_VERSION to "test",
            Logger.KEY_DEVICE_MANUFACTURER to "robolectric", Logger.KEY_DEVICE_MODEL to "jvm", Logger.KEY_OS_NAME to "Android",
            Logger.KEY_OS_VERSION to "15",
        )
        override val currentTimeMillis: Long get() = System.currentTimeMillis()
        override val connectionInfo: OnoNetworkConnectionInfo
            get() = OnoNetworkConnectionInfo(NetworkConnectionType.None, null, -1, NetworkConnectionType.None.name)
        override fun uploadCurrentBillIdLog(logLevel: LogLevel) {}
        // Empties only the kept lines.
        override fun clearAll() { lines.clear() }
    }

    /**
     * Values live in a map for as long as this object does, which is one sandbox; keys() returns a
     * copy, so callers may remove keys while iterating it.
     */
    private val storage = object : IPersistentStorage {
        private val values = mutableMapOf<String, String>()
        override fun put(key: String, value: String) { values[key] = value }
        override fun get(key: String): String? = values[key]
        override fun remove(key: String) { values.remove(key) }
        override fun keys(): Set<String> = values.keys.toSet()
    }

    /** Runs the timers on the main looper, so Robolectric's clock drives them. */
    private val timerFactory = object : ITimerFactory {
        // Posts to the main looper after runAfter ms; for example, a 500 ms timer fires during an
        // idle() that advances one second.
        override fun startTimer(runAfter: Long, block: () -> Unit): ITimerJob {
            val handler = Handler(Looper.getMainLooper())
            // A new Runnable for each timer lets cancel remove only this timer, even when several
            // timers share the same block.
            val runnable = Runnable { block() }
            handler.postDelayed(runnable, runAfter)
            return object : ITimerJob {
                override fun cancel() = handler.removeCallbacks(runnable)
            }
        }
    }

    fun start() {
        // Returns early if the SDK is already initialized, so every test class can call start(),
        // and the SDK's state carries over between tests in the same sandbox.
        if (OnoSDK.isInitialized()) return
        OnoSDK.instantiate(
            environment = Environment.DEVELOPMENT,
            logger = logger,
            persistenceService = PersistenceService(storage, OnoSDK.getDispatch("PersistenceService")),
            onoApiService = onoApi,
            coreApiService = coreApi,
            segmentService = object : ISegmentService {
                override fun trackEvent(eventName: String, data: Map<String, String>) {}
            },
            timerFactory = timerFactory,
            formatter = object : IFormat {
                // Gives the currency name and the raw amount, so 5000 in ZAR becomes "ZAR 5000".
                override fun currencyAndAmount(amount: Number, locale: String?, currency: OnoCurrency, defaultValue: String) =
                    "${currency.name} $amount"
            },
            translator = object : ITranslate {
                // Ignores the key and the locale and formats the default string with the
                // arguments, so "%s items" with [3] gives "3 items"; null args format with none.
                override fun string(key: String, locale: String?, defaultString: String, args: List<Any>?) =
                    String.format(defaultString, *(args ?: emptyList()).toTypedArray())
            },
            tlvDecoderService = object : TLVDecoderServiceProtocol() {
                // Returns null for every tag, so the core never gets a value read from the
                // reader's TLV data.
                override fun extractHexStringFromTLV(tlv: String, tag: String, asAscii: Boolean?): String? = null
                override fun extractBinaryStringListFromTLV(tlv: String, tag: String): List<String>? = null
            },
            onoSDKModules = listOf(object : OnoSDKModule {
                override val storeListeners = emptyList<StoreListener>()
                override val stateMachines = emptyList<StateMachine<StoreData>>()
                // The only command driver records every command the store sends; this module has
                // no state machines or listeners.
                override val commandDrivers = listOf<CommandDriver>(object : CommandDriver() {
                    override fun receiveCommand(command: Command) { commands += command }
                })
            }),
            doTransactionLogging = false,
        )
    }
}
