/*
 * Collects fixed event-name strings in one singleton object: terminal connection, remote key
 * injection, key check values, updates, transaction start failures and fallbacks, and reader
 * handler and service errors. Each value is a plain camel-case string, and in several entries it
 * does not match the constant's name, so code should refer to the constant rather than retype the
 * string.
 */
package com.melvavik.ono.common.modules.segment

/**
 * The entries are plain val rather than const val, so each is read through the object's getter
 * instead of being inlined where it is used.
 */
object Events {
    val TERMINAL_RKI_GET_DATA = "TerminalRkiGetData"
    /**
     * The value says Start while the constant says INIT.
     */
    val TERMINAL_RKI_INIT_FAILED = "TerminalRkiStartFailed"
    val TERMINAL_RKI_NOT_SUPPORTED = "TerminalRkiNotSupported"
    /**
     * The value reads RequestKeysFromServer, not ServerRequest.
     */
    val TERMINAL_RKI_SERVER_REQUEST = "TerminalRkiRequestKeysFromServer"
    val TERMINAL_RKI_START_KEY_INJECTION = "TerminalRkiStartKeyInjection"
    val TERMINAL_RKI_KEY_INJECTION_SUCCESSFUL = "TerminalRkiKeyInjectionSuccessful"
    val TERMINAL_RKI_KEY_INJECTION_FAILED = "TerminalRkiKeyInjectionFailed"
    val TERMINAL_CONNECTED = "TerminalConnected"
    val TERMINAL_CONNECT_FAILED = "TerminalConnectFailed"
    /**
     * The value shortens ANY_AVAILABLE to Any.
     */
    val TERMINAL_CONNECT_ANY_AVAILABLE_FAILED = "TerminalConnectAnyFailed"
    val GET_KCV_STARTED = "GetKeyCheckValuesStarted"
    /**
     * The value ends in Finished, not Ended.
     */
    val GET_KCV_ENDED = "GetKeyCheckValuesFinished"
    val TERMINAL_UPDATE_FINISHED = "TerminalUpdateFinished"
    val TERMINAL_UPDATE_FAILED = "TerminalUpdateFailed"

    /**
     * Start failures are split by cause: amount, currency, a transaction already in flight, or
     * client transaction id.
     */
    val TRANSACTION_START_FAILED_INVALID_AMOUNT = "TransactionStartFailedInvalidAmount"
    val TRANSACTION_START_FAILED_INVALID_CURRENCY = "TransactionStartFailedInvalidCurrency"
    val TRANSACTION_START_FAILED_TRANSACTION_INFLIGHT = "TransactionStartFailedTransactionInFlight"
    val TRANSACTION_START_FAILED_INVALID_CLIENT_TRANSACTION_ID = "TransactionStartFailedInvalidClientTransactionId"
    val TRANSACTION_FALLBACK = "TransactionFallback"
    val TRANSACTION_NFC_FALLBACK = "TransactionNFCFallback"
    val TRANSACTION_CHIP_FALLBACK = "TransactionChipFallback"
    val TRANSACTION_PHONE = "TransactionPhone"
    val TRANSACTION_RETRY = "TransactionRetry"
    val TRANSACTION_UNSUPPORTED_CARD = "TransactionUnsupportedCard"
    /**
     * The QPOS handler and service names below share their eight suffixes with the PSERIES and
     * INTEGRATED_TERMINAL groups.
     */
    val QPOS_HANDLER_SERVICE_BUSY = "QposHandlerServiceBusy"
    val QPOS_HANDLER_START_TIMEOUT = "QposHandlerStartTimeout"
    val QPOS_HANDLER_EXECUTION_TIMEOUT = "QposHandlerExecutionTimeout"
    val QPOS_SERVICE_DEVICE_BUSY = "QposServiceDeviceBusy"
    val QPOS_SERVICE_UNKWOWN = "QposServiceUnknown"
    val QPOS_SERVICE_DEVICE_RESET = "QposServiceDeviceReset"
    val QPOS_SERVICE_TIMEOUT = "QposServiceTimeout"
    val QPOS_SERVICE_APP_SELECTION_TIMEOUT = "QposServiceAppSelectionTimeout"

    /**
     * This group and the next are private, so only code inside this object can read them.
     */
    private val PSERIES_HANDLER_SERVICE_BUSY = "PSeriesHandlerServiceBusy"
    private val PSERIES_HANDLER_START_TIMEOUT = "PSeriesHandlerStartTimeout"
    private val PSERIES_HANDLER_EXECUTION_TIMEOUT = "PSeriesHandlerExecutionTimeout"
    private val PSERIES_SERVICE_DEVICE_BUSY = "PSeriesServiceDeviceBusy"
    private val PSERIES_SERVICE_UNKWOWN = "PSeriesServiceUnknown"
    private val PSERIES_SERVICE_DEVICE_RESET = "PSeriesServiceDeviceReset"
    private val PSERIES_SERVICE_TIMEOUT = "PSeriesServiceTimeout"
    private val PSERIES_SERVICE_APP_SELECTION_TIMEOUT = "PSeriesServiceAppSelectionTimeout"

    private val INTEGRATED_TERMINAL_HANDLER_SERVICE_BUSY = "IntegratedTerminalHandlerServiceBusy"
    private val INTEGRATED_TERMINAL_HANDLER_START_TIMEOUT = "IntegratedTerminalHandlerStartTimeout"
    private val INTEGRATED_TERMINAL_HANDLER_EXECUTION_TIMEOUT = "IntegratedTerminalHandlerExecutionTimeout"
    private val INTEGRATED_TERMINAL_SERVICE_DEVICE_BUSY = "IntegratedTerminalServiceDeviceBusy"
    private val INTEGRATED_TERMINAL_SERVICE_UNKWOWN = "IntegratedTerminalServiceUnknown"
    private val INTEGRATED_TERMINAL_SERVICE_DEVICE_RESET = "IntegratedTerminalServiceDeviceReset"
    private val INTEGRATED_TERMINAL_SERVICE_TIMEOUT = "IntegratedTerminalServiceTimeout"
    private val INTEGRATED_TERMINAL_SERVICE_APP_SELECTION_TIMEOUT = "IntegratedTerminalServiceAppSelectionTimeout"
}
