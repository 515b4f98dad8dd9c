/*
 * Acts as the single public facade of the payment SDK: instantiate wires the caller's services,
 * localisation and logging together, then builds one Store from the state machines and command
 * drivers of the caller's modules plus a common module. After that, nearly every public method
 * converts a host-app call into an action or command dispatched on that store under the dispatcher
 * name "OnoSDK". The results come back through the listener handlers, whose store listeners are
 * registered during instantiate. The accessor functions and every dispatching method throw until
 * instantiate has completed, so the host app must call instantiate before anything else.
 */
package com.melvavik.ono.common

import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.localisation.IFormat
import com.melvavik.ono.common.localisation.ITranslate
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.logging.ILogger
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.models.OnoFeatureUpdateStrategy
import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.models.OnoSdkInitializationException
import com.melvavik.ono.common.models.SdkConfig
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.models.TransactionInitiator
import com.melvavik.ono.common.modules.core.CoreActions
import com.melvavik.ono.common.modules.core.models.IntegrationAuthentication
import com.melvavik.ono.common.modules.core.service.CoreApiServiceProtocol
import com.melvavik.ono.common.modules.logging.LoggingCommandDriver
import com.melvavik.ono.common.modules.logging.LoggingCommands
import com.melvavik.ono.common.modules.ono.OnoActions
import com.melvavik.ono.common.modules.ono.service.OnoApiServiceProtocol
import com.melvavik.ono.common.modules.persist.PersistenceCommands
import com.melvavik.ono.common.modules.persist.PersistenceServiceProtocol
import com.melvavik.ono.common.modules.print.OnoPrinterActions
import com.melvavik.ono.common.modules.print.OnoPrinterListener
import com.melvavik.ono.common.modules.print.OnoPrinterListenerHandler
import com.melvavik.ono.common.modules.qr.QRTransactionActions
import com.melvavik.ono.common.modules.qr.QRTransactionListener
import com.melvavik.ono.common.modules.qr.QRTransactionListenerHandler
import com.melvavik.ono.common.modules.sdk.SdkEventCommands
import com.melvavik.ono.common.modules.sdk.SdkEventListener
import com.melvavik.ono.common.modules.sdk.SdkEventListenerHandler
import com.melvavik.ono.common.modules.sdk.models.OnoFeature
import com.melvavik.ono.common.modules.segment.ISegmentService
import com.melvavik.ono.common.modules.terminal.TerminalActions
import com.melvavik.ono.common.modules.terminal.TerminalListener
import com.melvavik.ono.common.modules.terminal.TerminalListenerHandler
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.TerminalConfig
import com.melvavik.ono.common.modules.terminal.models.TippingCfg
import com.melvavik.ono.common.modules.timing.ActivityTimelineActions
import com.melvavik.ono.common.modules.timing.TimingCommandDriver
import com.melvavik.ono.common.modules.timing.enums.ActivityEventName
import com.melvavik.ono.common.modules.timing.models.ActivityEvent
import com.melvavik.ono.common.modules.timing.service.TimingService
import com.melvavik.ono.common.modules.tlv.TLVDecoderServiceProtocol
import com.melvavik.ono.common.modules.transaction.TransactionActions
import com.melvavik.ono.common.modules.transaction.TransactionCommands
import com.melvavik.ono.common.modules.transaction.TransactionListener
import com.melvavik.ono.common.modules.transaction.TransactionListenerHandler
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.modules.transaction.models.OnoTransactionLookupResult
import com.melvavik.ono.common.modules.transaction.models.Signature
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.Store
import com.melvavik.ono.common.store.StoreActions
import com.melvavik.ono.common.timer.ITimerFactory
import com.melvavik.ono.common.utils.Messages

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide singleton, so all state below is shared by every caller and lives until the process
 * ends.
 */
public object OnoSDK {

    /**
     * These nullable fields, together with timerFactory and store, are what isInitialized checks;
     * all of them stay null until instantiate assigns them.
     */
    private var environment: Environment? = null
    private var onoApiService: OnoApiServiceProtocol? = null
    private var coreApiService: CoreApiServiceProtocol? = null

    private var timerFactory: ITimerFactory? = null
    /**
     * Generated once when the object is first loaded, so it identifies this process's SDK instance
     * in the init log line rather than any one instantiate call.
     */
    public val currentInstanceID: String = uuidString()

    /**
     * The handlers are created eagerly, so the host app can set its listeners before instantiate;
     * their store listeners are registered on the store later.
     */
    private val terminalListener: TerminalListenerHandler = TerminalListenerHandler()
    private val transactionListener: TransactionListenerHandler = TransactionListenerHandler()

    private val qrTransactionListener: QRTransactionListenerHandler = QRTransactionListenerHandler()
    private val sdkEventListenerHandler: SdkEventListenerHandler = SdkEventListenerHandler()
    private val printerListener: OnoPrinterListenerHandler = OnoPrinterListenerHandler()
    private var store: Store? = null

    /**
     * Only this object can replace the whole config; elsewhere it is replaced with copy, so other
     * fields keep their values.
     */
    internal var sdkConfig: SdkConfig = SdkConfig()
        private set

    /**
     * The feature flags last fetched from Core. Setting them replaces the features in sdkConfig.
     */
    internal var featureFlags: List<OnoFeature> = emptyList()
        set(value) {
            field = value
            // Keeps sdkConfig.features in step with this field whenever it is assigned.
            sdkConfig = sdkConfig.copy(features = value)
        }

    /**
     * Guards instantiate so that the already-initialised check and the field assignments happen
     * together.
     */
    private val instantiateMutex = Mutex()

    /**
     * Like the three accessors below, this throws a plain Exception instead of returning null, so
     * callers fail loudly when instantiate has not run or has not reached this field.
     */
    public fun coreApiService(): CoreApiServiceProtocol {
        return coreApiService
            ?: throw Exception("OnoSDK not instantiated, CoreApiService is NULL. Please call YocoSDK.instantiate first.")
    }

    public fun onoApiService(): OnoApiServiceProtocol {
        return onoApiService
            ?: throw Exception("OnoSDK not instantiated, OnoApiService is NULL. Please call YocoSDK.instantiate first.")
    }

    public fun timerFactory(): ITimerFactory {
        return timerFactory
            ?: throw Exception("OnoSDK not instantiated, TimerFactory is NULL. Please call YocoSDK.instantiate first.")
    }

    public fun store(): Store {
        return store
            ?: throw Exception("OnoSDK not instantiated, Store is NULL. Please call YocoSDK.instantiate first.")
    }

    public fun instantiate(
        environment: Environment,
        logger: ILogger,
        persistenceService: PersistenceServiceProtocol,
        onoApiService: OnoApiServiceProtocol,
        coreApiService: CoreApiServiceProtocol,
        segmentService: ISegmentService,
        timerFactory: ITimerFactory,
        formatter: IFormat,
        translator: ITranslate,
        tlvDecoderService: TLVDecoderServiceProtocol,
        onoSDKModules: List<OnoSDKModule>,
        doTransactionLogging: Boolean,
    ) {
        // Read before the lock is taken, so the success message can separate time spent waiting
        // for the lock from time spent initialising.
        val startInitTime = logger.currentTimeMillis

        // Errors raised inside the block are passed to logInitError. That method rethrows them
        // while the SDK is not yet initialised; otherwise it only records them.
        runWithLock(instantiateMutex, "OnoSDK>", { err -> logInitError(initError = err) }) {
            val currentTimeMillis = logger.currentTimeMillis

            // A second call does not rebuild anything: logInitError sees an initialised SDK and
            // records an SDK_ALREADY_INSTANTIATED timeline event instead of throwing.
            if (isInitialized()) {
                logInitError(initError = OnoSdkInitializationException(Messages.Internal.SDK_ALREADY_INSTANTIATED))
            } else {
                // Set up logging before anything else
                Logger.instantiate(logger = logger)

                // Identifier used for logs before the first transaction
                Logger.setClientBillIdentifier(ILogger.preFirstTransactionLogsID)

                // Set up localisation
                Localise.instantiate(iTranslator = translator, iFormatter = formatter)

                // Initialize all top level properties
                this.timerFactory = timerFactory
                // Assigning these fields is only part of what isInitialized needs; it stays false
                // until store is set below.
                this.environment = environment
                this.coreApiService = coreApiService
                this.onoApiService = onoApiService
                // Stored for callers to read through the public property, but not part of the
                // isInitialized check.
                this.tlvDecoderService = tlvDecoderService

                // The common module gets the shared listener handlers, so the state it produces
                // reaches the same handlers the host app configures.
                val onoCommonModule = OnoCommonModule(
                    onoApiService = onoApiService,
                    coreApiService = coreApiService,
                    segmentService = segmentService,
                    terminalListener = terminalListener,
                    transactionListener = transactionListener,
                    qrTransactionListener = qrTransactionListener,
                    sdkEventListener = sdkEventListenerHandler,
                    persistenceService = persistenceService,
                )

                // The common module goes last, so its state machines, drivers and listeners follow
                // those of the caller's modules.
                val modules = onoSDKModules + listOf(onoCommonModule)

                val stateMachines = modules.flatMap { it.stateMachines }
                // For example, two caller modules with one driver each plus a common module with
                // two drivers give four drivers before the logging and timing drivers are added.
                val commandDrivers = modules.flatMap { it.commandDrivers }

                val newStore = Store(
                    stateMachines = stateMachines,
                    commandDrivers = if (doTransactionLogging) {
                        // With logging on, the logging driver is added before the timing driver,
                        // so the example above ends with six drivers.
                        commandDrivers + listOf(
                            LoggingCommandDriver(loggingService = logger),
                            TimingCommandDriver(service = TimingService()),
                        )
                    } else {
                        // With logging off, only the timing driver is added, so the same example
                        // ends with five drivers and timing events are still recorded.
                        commandDrivers + TimingCommandDriver(service = TimingService())
                    },
                    environment = environment,
                )
                // From this point isInitialized can return true, so a failure later in this block
                // is recorded by logInitError rather than rethrown.
                store = newStore

                // Register the modules' and the listener handlers' store listeners
                modules.flatMap { it.storeListeners }.forEach { listerner -> store().addListener(listerner) }
                // The printer handler's listeners are registered here even though the printer
                // handler is not passed to the common module.
                listOf(
                    terminalListener.storeListeners,
                    transactionListener.storeListeners,
                    qrTransactionListener.storeListeners,
                    printerListener.storeListeners,
                ).flatten().forEach { listener ->
                    store().addListener(listener)
                }

                // Together with startInitTime and currentTimeMillis, this gives three timestamps
                // for the success message.
                val finishTime = logger.currentTimeMillis

                val successMessage = Messages.Internal.sdkInitializedSuccessfully(
                    startInitTime = startInitTime,
                    startInLock = currentTimeMillis,
                    endInitTime = finishTime,
                )

                // Logged at info level, so the instance ID appears even when debug output is
                // filtered out.
                Logger.i("OnoSDK>", "OnoSDK(instanceID: $currentInstanceID)")
                Logger.d("OnoSDK>", successMessage)
                Logger.d("OnoSDK>", "Loaded modules: ${modules.map { it::class.simpleName }.joinToString()}")

                // Dispatch the initial state
                store().dispatchAction(StoreActions.InitialState(), "OnoSDK")

                // Record the initialization on the activity timeline
                store().dispatchAction(
                    ActivityTimelineActions.EventOccurred(
                        event = ActivityEvent(
                            title = ActivityEventName.ONO_SDK_INITIALIZED,
                            description = successMessage,
                            color = "green",
                        ),
                    ),
                    "OnoSDK",
                )
            }
        }
    }

    /**
     * Always logs the error. Before initialisation it rethrows, so a failed first instantiate
     * reaches the caller; after initialisation it records a yellow timeline event instead.
     */
    public fun logInitError(initError: Throwable, tag: String = "OnoSDK>") {
        // Falls back to a fixed text when the throwable has no message, so the log line and the
        // event description are never null.
        val message = initError.message ?: "OnoSdk Initialization failed"

        Logger.e(tag, message)

        if (!isInitialized()) {
            throw initError
        }

        // The title is SDK_ALREADY_INSTANTIATED for every error that reaches this point, whatever
        // its cause.
        store().dispatchAction(
            ActivityTimelineActions.EventOccurred(
                event = ActivityEvent(
                    title = ActivityEventName.SDK_ALREADY_INSTANTIATED,
                    description = message,
                    color = "yellow",
                ),
            ),
            "OnoSDK",
        )
    }

    /**
     * True only when localisation and all five fields are set. Because store is assigned last in
     * instantiate, this becomes true only after the other fields have been set.
     */
    public fun isInitialized(): Boolean {
        return Localise.isInstantiated &&
            environment != null &&
            onoApiService != null &&
            coreApiService != null &&
            timerFactory != null &&
            store != null
    }

    /**
     * Asks the store to push its current state to every registered listener, for example after the
     * host app has just attached a new listener.
     */
    public fun updateAllListenersWithCurrentState() {
        store().updateAllListenersWithCurrentState()
    }

    /**
     * Passing null is allowed; the handler stays registered with the store, and only the listener
     * it forwards to changes.
     */
    public fun setTerminalListener(terminalListener: TerminalListener?) {
        this.terminalListener.setListener(terminalListener)
    }

    public fun setPrinterListener(printerListener: OnoPrinterListener?) {
        this.printerListener.setListener(printerListener)
    }

    public fun setTransactionListener(transactionListener: TransactionListener?) {
        this.transactionListener.setListener(transactionListener)
    }

    public fun setQRTransactionListener(qrTransactionListener: QRTransactionListener?) {
        this.qrTransactionListener.setListener(qrTransactionListener)
    }

    /**
     * Unlike the other setters, this one assigns the handler's property directly.
     */
    public fun setSdkEventListener(sdkEventListener: SdkEventListener?) {
        this.sdkEventListenerHandler.listener = sdkEventListener
    }

    public fun setOnoBaseUrl(baseURL: String) {
        store().dispatchAction(OnoActions.SetOnoURL(baseURL), "OnoSDK")
    }

    public fun setOnoMerchantDetails(merchantID: String) {
        store().dispatchAction(OnoActions.IdentifyMerchant(merchantID), "OnoSDK")
    }

    public fun clearOnoMerchantDetails() {
        store().dispatchAction(OnoActions.ClearMerchant(), "OnoSDK")
    }

    public fun setOnoTransactionToken(transactionToken: String) {
        // The token is wrapped in SensitiveString before dispatch and is sent as a
        // FetchedMerchantSecret action.
        store().dispatchAction(OnoActions.FetchedMerchantSecret(SensitiveString(transactionToken)), "OnoSDK")
    }

    public fun setCoreBaseURL(coreBaseURL: String) {
        store().dispatchAction(CoreActions.SetBaseCoreURL(coreBaseURL), "OnoSDK")
    }

    /**
     * Sets a user token and clears integration authentication in one action;
     * setIntegrationAuthentication does the reverse, so only one form is set at a time.
     */
    public fun setCoreAuthenticationToken(authenticationToken: SensitiveString) {
        store().dispatchAction(
            CoreActions.SetAuthentication(token = authenticationToken, integrationAuthentication = null),
            "OnoSDK",
        )
    }

    public fun setIntegrationAuthentication(integrationSecret: String, integrationToken: String) {
        store().dispatchAction(
            CoreActions.SetAuthentication(
                token = null,
                integrationAuthentication = IntegrationAuthentication(
                    secret = SensitiveString(integrationSecret),
                    token = SensitiveString(integrationToken),
                ),
            ),
            "OnoSDK",
        )
    }

    public fun clearCoreAuthenticationToken() {
        store().dispatchAction(CoreActions.ClearAuthentication(), "OnoSDK")
    }

    public fun searchForTerminals() {
        store().dispatchAction(TerminalActions.StartSearching(), "OnoSDK")
    }

    public fun stopSearchingForTerminals() {
        store().dispatchAction(TerminalActions.StopSearching(), "OnoSDK")
    }

    /**
     * identifier defaults to null, so a connection can be requested by address and manufacturer
     * alone.
     */
    public fun connectTerminal(address: String, manufacturer: Manufacturer, identifier: String? = null) {
        store().dispatchAction(
            TerminalActions.ConnectTerminal(address = address, manufacturer = manufacturer, identifier = identifier),
            "OnoSDK",
        )
    }

    public fun pairTerminal(address: String, manufacturer: Manufacturer) {
        store().dispatchAction(TerminalActions.PairTerminal(address = address, manufacturer = manufacturer), "OnoSDK")
    }

    public fun disconnectTerminal() {
        store().dispatchAction(TerminalActions.DisconnectTerminal(), "OnoSDK")
    }

    public fun connectAnyAvailableTerminal() {
        store().dispatchAction(TerminalActions.ConnectAnyAvailableTerminal(), "OnoSDK")
    }

    /**
     * The transaction type is always GOODS, and tipping defaults to not asking for a tip.
     */
    @Suppress("LongParameterList")
    public fun startTransaction(
        amountInCents: Long,
        clientTransactionId: String,
        currency: String,
        initiatedBy: TransactionInitiator,
        tippingCfg: TippingCfg = TippingCfg.DO_NOT_ASK_FOR_TIP,
        metadata: Map<String, String>? = null,
    ) {
        // Both API services get the client transaction ID before any action is dispatched, so the
        // requests that the start action triggers can carry it.
        onoApiService().updateClientTransactionId(clientTransactionId)
        coreApiService().updateClientTransactionId(clientTransactionId)
        // Switches the log identifier to this transaction before the start action, so the
        // transaction's own log entries are grouped under its ID.
        store().dispatchAction(LoggingCommands.SetLogUUID(clientTransactionId), "OnoSDK")
        store().dispatchAction(
            TerminalActions.StartTransaction(
                amountInCents = amountInCents,
                transactionType = TransactionType.GOODS,
                clientTransactionUUID = clientTransactionId,
                currency = currency,
                initiatedBy = initiatedBy,
                tippingCfg = tippingCfg,
                metadata = metadata,
            ),
            "OnoSDK",
        )
    }

    public fun cancelTransaction(message: String) {
        store().dispatchAction(TerminalActions.CancelTransaction(message = message), "OnoSDK")
    }

    public fun failTransaction(failureDescription: String) {
        store().dispatchAction(TerminalActions.FailTransaction(failureDescription = failureDescription), "OnoSDK")
    }

    /**
     * The host app's chosen EMV application is sent to the transaction flow under the action's
     * empOption field.
     */
    public fun emvApplicationSelected(applicationIdentifier: Int) {
        store().dispatchAction(
            TransactionActions.EMVAppSelectedOnApp(empOption = applicationIdentifier),
            "OnoSDK",
        )
    }

    /**
     * Signature is built positionally with encoding before mediaType, which is not the order of
     * this method's parameters; keep that in mind if the argument order changes.
     */
    public fun transactionSignature(signature: String, mediaType: String, encoding: String) {
        store().dispatchAction(
            TransactionActions.SignatureProvided(
                signature = Signature(signature, encoding, mediaType),
            ),
            "OnoSDK",
        )
    }

    /**
     * Requests a tip for an amount already known, without starting a transaction.
     */
    public fun askForTip(transactionAmountInCents: Long, transactionCurrency: String) {
        store().dispatchAction(
            TerminalActions.AskForTip(
                transactionAmountInCents = transactionAmountInCents,
                currency = transactionCurrency,
            ),
            "OnoSDK",
        )
    }

    /**
     * The config applies only to the given manufacturer.
     */
    public fun setTerminalConfig(manufacturer: Manufacturer, terminalConfig: TerminalConfig) {
        store().dispatchAction(
            TerminalActions.SetTerminalConfig(manufacturer = manufacturer, config = terminalConfig),
            "OnoSDK",
        )
    }

    // Some helper methods for external dispatch usage

    public fun getDispatch(dispatcherName: String): (Action) -> Unit = { action ->
        dispatchOnMain { store().dispatchAction(action, dispatcherName) }
    }

    /**
     * For example, loggingTag("Terminal", "Reader") returns "OnoSDK> Terminal>Reader>", with a
     * space only after the first ">".
     */
    public fun loggingTag(moduleName: String, className: String): String = "OnoSDK> $moduleName>$className>"

    public fun asyncProcess(
        asyncExceptionHandler: CoroutineExceptionHandler,
        codeBlock: () -> Unit,
    ) {
        // The caller's exception handler is passed on to runAsync together with the block.
        runAsync(asyncExceptionHandler, codeBlock)
    }

    // STATE CLEARING

    public fun clearStaleState() {
        // Asks the store to clear stale state; what counts as stale is decided by the code that
        // handles this action.
        store().dispatchAction(StoreActions.ClearStaleState(), "OnoSDK")
    }

    public fun clearLogs() {
        store().dispatchAction(LoggingCommands.ClearLogs(), "OnoSDK")
    }

    // QR TRANSACTIONS

    public fun startQRTransaction(
        clientTransactionId: String,
        amountInCents: Long,
        currency: String,
        initiatedBy: TransactionInitiator,
        metadata: Map<String, String>?,
    ) {
        // Follows the same order as startTransaction: the services get the ID, then the log ID is
        // set, then the start action is dispatched, here for the QR flow and with no tipping
        // option.
        onoApiService().updateClientTransactionId(clientTransactionId)
        coreApiService().updateClientTransactionId(clientTransactionId)
        store().dispatchAction(LoggingCommands.SetLogUUID(clientTransactionId), "OnoSDK")
        store().dispatchAction(
            QRTransactionActions.StartTransaction(
                clientTransactionUUID = clientTransactionId,
                amountInCents = amountInCents,
                currency = currency,
                initiatedBy = initiatedBy,
                metadata = metadata,
            ),
            "OnoSDK",
        )
    }

    /**
     * The result or error is delivered only through the two callbacks, which travel inside the
     * command rather than through any listener.
     */
    public fun lookupTransaction(
        clientTransactionId: String,
        onComplete: (OnoTransactionLookupResult) -> Unit,
        onError: (ErrorDetails) -> Unit,
    ) {
        store().dispatchAction(
            PersistenceCommands.LookupTransactionByClientId(
                clientTransactionUUID = clientTransactionId,
                onComplete = onComplete,
                onError = onError,
                includeReceiptInfo = true,
            ),
            "OnoSDK",
        )
    }

    public fun retryTransactionAuth(clientTransactionId: String) {
        store().dispatchAction(TransactionActions.RetryAuthorizationOrFinalization(clientTransactionId), "OnoSDK")
    }

    /**
     * Despite the method name, this dispatches the action that stops retrying authorisation or
     * finalisation for the transaction.
     */
    public fun voidTransaction(clientTransactionId: String) {
        store().dispatchAction(TransactionActions.QuitRetryAuthorizingOrFinalizing(clientTransactionId), "OnoSDK")
    }

    public fun transactionDismissed() {
        store().dispatchAction(TransactionCommands.TransactionDismissed(), "OnoSDK")
    }

    public fun printOnoReceipt(printRequest: OnoPrintRequest) {
        store().dispatchAction(OnoPrinterActions.Print(printRequest), "OnoSDK")
    }

    /**
     * CheckPrinterStatus is passed as an object, not constructed like the other actions, so every
     * call dispatches the same instance.
     */
    public fun checkPrinterStatus() {
        store().dispatchAction(OnoPrinterActions.CheckPrinterStatus, "OnoSDK")
    }

    /**
     * Tells the transaction flow that the SDK's own completed screen is showing, and whether it
     * showed success.
     */
    public fun completedScreenLoaded(clientTransactionId: String, wasSuccess: Boolean) {
        store().dispatchAction(
            TransactionActions.CompletedScreenShownOnSdkUi(
                clientTransactionId = clientTransactionId,
                wasSuccess = wasSuccess,
            ),
            "OnoSDK",
        )
    }

    /**
     * With strategy None, this returns before touching sdkConfig or dispatching anything, so the
     * features configured at start stay in place.
     */
    public fun setFeatureFlags(featureFlags: List<OnoFeature>) {
        if (sdkConfig.featureUpdateStrategy == OnoFeatureUpdateStrategy.None) {
            Logger.d("OnoSDK>", "Ignore features because the OnoFeatureUpdateStrategy is set to None")
            return
        }

        // Writes sdkConfig directly rather than going through the featureFlags property, so
        // featureFlags keeps its previous value.
        this.sdkConfig = sdkConfig.copy(features = featureFlags)
        // Dispatched only after sdkConfig has been updated, so any code that handles
        // FeaturesUpdated and reads sdkConfig sees the new list.
        store().dispatchAction(SdkEventCommands.FeaturesUpdated(featureFlags), "OnoSDK")
    }

    /**
     * Null until instantiate assigns it. Its setter is private, so only instantiate writes it, and
     * isInitialized does not check it.
     */
    public var tlvDecoderService: TLVDecoderServiceProtocol? = null
        private set
}
