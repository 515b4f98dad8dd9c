/*
 * Wraps the Miura terminal library behind IMiuraSDKService. Most commands are handed to
 * asyncWithMpiClient, which runs them on the manager's MpiClient through OnoSDK.asyncProcess, and
 * their results come back as OnoMiuraListenerProtocol callbacks rather than return values.
 * Key-press, card-status, device-status and connection handlers are registered and deregistered in
 * groups around sessions, tip prompts and transactions. Key injection and PED file reads convert
 * between JSON-keyed maps of Base64 or IKSN text and raw device files. A hard reset swaps in a
 * private connection handler and polls the volatile deviceDisconnected flag until the device comes
 * back or the attempts run out.
 */
package com.melvavik.ono.android.miura.service

import android.util.Base64

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.api.executor.MiuraManager
import com.miurasystems.miuralibrary.api.utils.GetDeviceFile
import com.miurasystems.miuralibrary.enums.BacklightSettings
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.miurasystems.miuralibrary.enums.OnlinePINError
import com.miurasystems.miuralibrary.enums.RKIError
import com.miurasystems.miuralibrary.enums.ResetDeviceType
import com.miurasystems.miuralibrary.enums.SelectFileMode
import com.miurasystems.miuralibrary.enums.ServiceCode
import com.miurasystems.miuralibrary.enums.StatusSettings
import com.miurasystems.miuralibrary.enums.TransactionResponse
import com.miurasystems.miuralibrary.enums.TransactionType
import com.miurasystems.miuralibrary.events.ConnectionInfo
import com.miurasystems.miuralibrary.events.MpiEventHandler
import com.miurasystems.miuralibrary.tlv.BinaryUtil
import com.miurasystems.miuralibrary.tlv.Description
import com.miurasystems.miuralibrary.tlv.TLVObject
import com.miurasystems.miuralibrary.tlv.Track2Data
import com.melvavik.ono.android.miura.service.mpi.CardDataEventHandler
import com.melvavik.ono.android.miura.service.mpi.DeviceConnectedEventHandler
import com.melvavik.ono.android.miura.service.mpi.DeviceDisconnectedEventHandler
import com.melvavik.ono.android.miura.service.mpi.DeviceStatusEventHandler
import com.melvavik.ono.android.miura.service.mpi.GetFileProgressHandler
import com.melvavik.ono.android.miura.service.mpi.KeyPressEventHandler
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraStatusMessages
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.OnoMiuraPinEntryError
import com.melvavik.ono.common.miura.enums.OnoMiuraTransactionError
import com.melvavik.ono.common.miura.models.OnoMiuraCardData
import com.melvavik.ono.common.miura.models.OnoMiuraDeviceCapability
import com.melvavik.ono.common.miura.models.OnoMiuraMPI
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.miura.service.miura.IMiuraSDKService
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListenerProtocol
import com.melvavik.ono.common.miura.service.rki.RequestRkiDataId
import com.melvavik.ono.common.miura.service.rki.ResponseRkiDataId
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.terminal.enums.TerminalStatusMessage
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails

import java.nio.charset.Charset

import kotlin.math.min

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The manager defaults to the library's shared instance, so each service built without an explicit
 * manager drives the same connector and MpiClient.
 */
class MiuraSDKService(
        internal val listener: OnoMiuraListenerProtocol,
        private val miuraManager: MiuraManager = MiuraManager.getInstance()
) : IMiuraSDKService {

    override val tag: String = OnoMiuraUtils.loggingTag("OnoMiuraService")

    /**
     * The connected and disconnected handlers are registered by openSession. During a hard reset
     * they are removed and deviceConnectionHandler takes their place until reconnectFinished
     * restores them.
     */
    private val deviceDisconnectedHandler = DeviceDisconnectedEventHandler(listener)

    private val deviceConnectedHandler = DeviceConnectedEventHandler(listener)

    private val deviceStatusHandler = DeviceStatusEventHandler(listener)

    private val keyPressEventHandler = KeyPressEventHandler(listener)

    /**
     * Internal rather than private, so code outside this class can reach the same card-status
     * handler that registerEventHandlers and deregisterEventHandlers add and remove.
     */
    internal val cardStatusChanged = CardDataEventHandler(listener)

    /**
     * Used for both IKSN conversions: decoding the suggested IKSN file read from the PED and
     * encoding the IKSN text written back during key injection.
     */
    private val UTF_8 = Charset.forName("utf-8")

    @Volatile
    internal var deviceDisconnected: Boolean = false

    /**
     * The wait after a hard reset before the first reconnect check, giving the device time to drop
     * the connection.
     */
    private val initialDelayInSeconds: Long = 4

    /**
     * The pause between reconnect attempts. Multiplied by 1000 because delay takes milliseconds,
     * so 5 gives 5000 ms.
     */
    internal val betweenAttemptDelayInSeconds: Long = 5

    /**
     * Attempts run from 0 up to 14, so openSession is retried at most 15 times before
     * reconnectFinished is called with attempt = 15.
     */
    private val totalConnectionAttempts: Int = 15

    /**
     * Builds a new handler on each call, tagged with the command type, so a failure thrown inside
     * an async block can be attributed to the command that started it.
     */
    private fun asyncExceptionHandler(asyncProcessID: MiuraCommandType): CoroutineExceptionHandler =
            AsyncExceptionHandler(CoroutineExceptionHandler.Key, this, asyncProcessID)

    /**
     * Registered only during a hard reset, and only this handler sets deviceDisconnected. It is
     * removed again in reconnectFinished.
     */
    private val deviceConnectionHandler = object: MpiEventHandler<ConnectionInfo> {
        override fun handle(connectionInfo: ConnectionInfo) {
            Logger.i(tag, "MpiEventHandler<ConnectionInfo> connectionInfo: $connectionInfo")
            // Matches on the exact toString text of the event. Any other text leaves
            // deviceDisconnected unchanged.
            when(connectionInfo.toString()) {
                "ConnectionInfo: connect" -> {
                    deviceDisconnected = false
                }
                "ConnectionInfo: disconnect" -> {
                    deviceDisconnected = true
                }
            }
        }
    }

    /**
     * Installs a Bluetooth connector for the given address on the manager. openSession later reads
     * that connector's isConnected to report its outcome.
     */
    override fun setConnector(terminalAddress: String) {
        miuraManager.setConnector(MiuraAndroidBluetoothConnector(terminalAddress))
    }

    private fun registerDeviceConnectionHandlers() {
        Logger.i(tag, "registerDeviceConnectionHandlers")
        miuraManager.mpiEvents.Connected.register(deviceConnectedHandler)
        miuraManager.mpiEvents.Disconnected.register(deviceDisconnectedHandler)
    }

    /**
     * Registers the connection handlers first, so connect and disconnect events raised while the
     * session opens reach the listener. The serialNumber and address parameters are not read here.
     */
    override fun openSession(serialNumber: String, address: String) {
        registerDeviceConnectionHandlers()
        miuraManager.asyncWithMpiClient(MiuraCommandType.CONNECT_TERMINAL) { mpiClient ->
            var errorMessage: String? = null

            // The finally block reports in every case. Success is judged by the connector's
            // isConnected, not by the absence of an exception. With no connector it reports false.
            // errorMessage holds the exception's message, which may itself be null.
            try {
                mpiClient.openSession()
            } catch(ex: Throwable) {
                errorMessage = ex.message
            } finally {
                listener.onOpenSessionComplete(
                        miuraManager.connector?.isConnected ?: false,
                        errorMessage
                )
            }
        }
    }

    override fun closeSession() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.DISCONNECT_TERMINAL) { mpiClient ->
            mpiClient.closeSession()
        }
    }

    override fun unregisterDeviceConnectionListeners() {
        Logger.i(tag, "unregisterDeviceConnectionListeners")

        miuraManager.mpiEvents.Connected.deregister(deviceConnectedHandler)
        miuraManager.mpiEvents.Disconnected.deregister(deviceDisconnectedHandler)
    }

    /**
     * These three handlers are removed together by deregisterEventHandlers when
     * transactionCompleted runs.
     */
    override fun registerEventHandlers() {
        miuraManager.mpiEvents.KeyPressed.register(keyPressEventHandler)
        miuraManager.mpiEvents.CardStatusChanged.register(cardStatusChanged)
        miuraManager.mpiEvents.DeviceStatusChanged.register(deviceStatusHandler)
    }

    /**
     * The commandType tags the job and its failures. The same call is used to enable the reader
     * when starting a contact transaction and to disable it on timeout or completion.
     */
    override fun cardStatus(status: Boolean, commandType: MiuraCommandType) {
        miuraManager.asyncWithMpiClient(commandType, CardStatusAction(status, this))
    }

    override fun getDeviceName(): String {
        // Prefers the manufacturer from the logger's global metadata, then the operating system,
        // and falls back to "Android" when both are absent.
        return with(Logger) {
            globalMetadata[KEY_DEVICE_MANUFACTURER]
                    ?: globalMetadata[KEY_OPERATING_SYSTEM]
        } as String?
                ?: "Android"
    }

    override fun startContactlessTransaction(
            transactionAmount: Int,
            currencyCode: Int,
            cardPresentationMode: CardPromptMode
    ) {
        // The listener hears onAwaitingCard before the blocking startContactlessTransaction call,
        // so the prompt is shown while the device waits for a tap.
        miuraManager.asyncWithMpiClient(MiuraCommandType.START_TRANSACTION) { mpiClient ->
            listener.onAwaitingCard(cardPresentationMode)
            val startTransactionResult = mpiClient.startContactlessTransaction(
                    InterfaceType.MPI, TransactionType.Purchase,
                    transactionAmount, currencyCode, null
            )
            if (startTransactionResult.isSuccess) {
                listener.onCardTapped(startTransactionResult.asSuccess().value)
            } else {
                val transactionError = startTransactionResult.asError().error
                // Library error codes are converted to the app's own enum before being reported,
                // using mappedTransactionError.
                listener.onStartTransactionFailed(cardPresentationMode, mappedTransactionError(transactionError))
            }
        }
    }

    override fun startContactTransaction(
            displayMessage: OnoMiuraText,
            cardPresentationMode: CardPromptMode,
            timeoutMillis: Long
    ) {
        // The reader is enabled, the listener is told, and the timeout timer starts only after the
        // prompt text is shown successfully. If the display fails, the failure is reported with a
        // null error and the reader is never enabled.
        displayText(displayMessage, onSuccess = {
            cardStatus(true, MiuraCommandType.START_TRANSACTION)
            listener.onAwaitingCard(cardPresentationMode)

            val timeoutTimer = OnoSDK.timerFactory().startTimer(
                    timeoutMillis,
                    ContactPresentationTimeoutAction(this, cardPresentationMode)
            )
            listener.setInsertOrSwipeTimeoutTimer(timeoutTimer)
        }, onError = {
            listener.onStartTransactionFailed(cardPresentationMode, null)
        }, commandType = MiuraCommandType.START_TRANSACTION)
    }

    override fun getDeviceP2PEFiles() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.TERMINAL_GET_P2PE_FILES) { mpiClient ->
            if (!mpiClient.p2peInitialise(InterfaceType.MPI)) {
                throw Exception("p2peInitialise command returned false")
            } else {
                val p2peStatus = mpiClient.p2peStatus(InterfaceType.MPI)
                if (p2peStatus != null && p2peStatus.isInitialised) {
                    val requestRkiDataIds = RequestRkiDataId.values().asIterable()
                    // The index is turned into 1-based progress, so with N ids the first file is
                    // reported as 1 of N and the last as N of N, both before and during each read.
                    val rkiPedFiles = requestRkiDataIds.mapIndexed { index, rkiDataTypeID ->
                        listener.onGettingPedFile(rkiDataTypeID.fileName, index + 1, RequestRkiDataId.values().size)
                        // A null read result aborts the whole collection with an exception. No
                        // partial map is delivered to the listener.
                        val fileContent = getFileFromPED(
                                mpiClient,
                                rkiDataTypeID.fileName,
                                GetFileProgressHandler(
                                        rkiDataTypeID.fileName,
                                        listener,
                                        index + 1,
                                        RequestRkiDataId.values().size
                                )
                        ) ?: throw Exception(OnoMiuraStatusMessages.GET_PED_FILE_FAILED(rkiDataTypeID.fileName))

                        // The suggested IKSN file is text. Its "IKSN: " prefix and newlines are
                        // stripped, so "IKSN: ABC\n" becomes "ABC". Every other file is
                        // Base64-encoded with DEFAULT flags, whose inserted line breaks are then
                        // removed.
                        if (rkiDataTypeID == RequestRkiDataId.SUGGESTED_IKSN) {
                            Pair(
                                    rkiDataTypeID.jsonKey,
                                    String(fileContent, UTF_8).replace("IKSN: ", "").replace("\n", "")
                            )
                        } else {
                            Pair(
                                    rkiDataTypeID.jsonKey,
                                    Base64.encodeToString(fileContent, Base64.DEFAULT).replace("\n", "")
                            )
                        }
                    }
                    // Pairs are collected in enum order. If two ids shared a jsonKey, toMap would
                    // keep the later one.
                    listener.onRkiPedFiles(rkiPedFiles.toMap())
                } else {
                    throw Exception("P2PE status is not initialized")
                }
            }
        }
    }

    override fun injectKeys(keyInjectionDataMap: SensitiveMap) {
        miuraManager.asyncWithMpiClient(MiuraCommandType.TERMINAL_KEY_INJECTION) { mpiClient ->
            for (keyInjectionDataType in ResponseRkiDataId.values().iterator().withIndex()) {
                Logger.i(tag, "Start writing file ${keyInjectionDataType.index} ${keyInjectionDataType.value}", component = Logger.Component.RKI_COMPONENT)
                // The file is opened in Truncate mode here, and writeFileToPED selects it again
                // before streaming. A negative return means the select failed.
                val selectFileReturnValue = mpiClient.selectFile(InterfaceType.MPI, SelectFileMode.Truncate, keyInjectionDataType.value.pedFileName)
                if (selectFileReturnValue < 0)
                    throw Exception(OnoMiuraStatusMessages.SELECT_PED_FILE_FAILED(keyInjectionDataType.value))

                // The map is keyed by jsonName. A missing or null entry stops the injection before
                // anything is written to this file.
                val keyDataBase64Encoded = keyInjectionDataMap.valueMap[keyInjectionDataType.value.jsonName] as String?
                        ?: throw Exception(OnoMiuraStatusMessages.NULL_DATA_FOR_PED_FILE(keyInjectionDataType.value))

                // KBPK and its signature, like the default case, are Base64-decoded into raw
                // bytes. The two IKSN entries are plain text and get the "IKSN: " prefix back,
                // which reverses the stripping done in getDeviceP2PEFiles.
                val keyData = when (keyInjectionDataType.value) {
                    ResponseRkiDataId.KBPK_SIG,
                    ResponseRkiDataId.KBPK -> Base64.decode(keyDataBase64Encoded, Base64.DEFAULT)
                    ResponseRkiDataId.SRED_IKSN,
                    ResponseRkiDataId.PIN_IKSN -> ("IKSN: $keyDataBase64Encoded").toByteArray(UTF_8)
                    else -> Base64.decode(keyDataBase64Encoded, Base64.DEFAULT)
                }

                Logger.i(tag, "${keyInjectionDataType.value}, size ${keyData.size}", component = Logger.Component.RKI_COMPONENT)

                listener.onWritingPedFile(keyInjectionDataType.value.pedFileName, keyData.size, keyInjectionDataType.index + 1, ResponseRkiDataId.values().size)
                if (!writeFileToPED(mpiClient, keyInjectionDataType.value.pedFileName, keyData)) {
                    throw Exception(OnoMiuraStatusMessages.WRITE_PED_FILE_FAILED(keyInjectionDataType.value))
                } else {
                    Logger.i(tag, OnoMiuraStatusMessages.WRITE_PED_FILE_SUCCESS(keyInjectionDataType.value), component = Logger.Component.RKI_COMPONENT)
                }
            }

            // The import runs only after all files have been written. Any result other than
            // NoError becomes an exception carrying the error's text.
            when (val rkiError = mpiClient.p2peImport(InterfaceType.MPI)) {
                RKIError.NoError -> {
                    listener.onSuccessfulKeyInjection()
                }
                else -> {
                    throw Exception(OnoMiuraStatusMessages.KEY_INJECTION_PED_ERROR(rkiError.toString()))
                }
            }
        }
    }

    override fun getSoftwareInfo() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.GET_SOFTWARE_INFO) { mpiClient ->
            val information = mpiClient.resetDevice(InterfaceType.MPI, ResetDeviceType.Soft_Reset)
            if (information == null) {
                listener.onGetSoftwareInfoFailed("Got null info from the device");
            } else {
                listener.onGetSoftwareInfo(
                        OnoMiuraOS(information.osType, information.osVersion),
                        OnoMiuraMPI(information.mpiType, information.mpiVersion)
                )
            }
        }
    }

    object MagicValues {
        /**
         * An ARPC with an empty Command_Data payload. It is passed to continueTransaction both to
         * abort a transaction in progress and to clear any transaction left on the device before a
         * hard reset.
         */
        val ABORT_TRANSACTION_ARPC = TLVObject(Description.Command_Data, ArrayList(0))
    }

    /**
     * errorDetails is not read here. With finalizeTransaction, the transaction is ended by
     * continuing with the empty ARPC and then clearing the display. Abort success is reported only
     * if that display command also succeeds.
     */
    override fun abortTransaction(errorDetails: ErrorDetails, finalizeTransaction: Boolean) {
        if (finalizeTransaction) {
            miuraManager.asyncWithMpiClient(MiuraCommandType.ABORT_TRANSACTION) { mpiClient ->
                val result = mpiClient.continueTransaction(InterfaceType.MPI, MagicValues.ABORT_TRANSACTION_ARPC)
                if (result.isSuccess) {
                    displayText(OnoMiuraText(),
                            onSuccess = { listener.onAbortTransaction() },
                            onError = { listener.onUnableToAbortTransaction() },
                            commandType = MiuraCommandType.ABORT_TRANSACTION
                    )
                } else {
                    Logger.e(tag, "Abort transaction by ARPC returned error: ${result.asError().error}")
                    listener.onUnableToAbortTransaction()
                }
            }
        } else {
            // Without finalization, the library's abortTransaction is used directly, and its
            // boolean result picks the callback.
            miuraManager.asyncWithMpiClient(MiuraCommandType.ABORT_TRANSACTION) { mpiClient ->
                if (mpiClient.abortTransaction(InterfaceType.MPI)) {
                    listener.onAbortTransaction()
                } else {
                    listener.onUnableToAbortTransaction()
                }
            }
        }
    }

    override fun askForPin(
            transactionAmount: Long,
            transactionCurrency: OnoCurrency,
            onoMiuraCardData: OnoMiuraCardData,
            topLineLabel: String
    ) {
        // Without masked track 2 data, PIN entry fails at once and no device command is queued.
        val maskedTrack2Data = onoMiuraCardData.maskedTrack2Data ?: run {
            listener.onPinEntryFailed("NULL track 2 data from the card data")
            return
        }
        miuraManager.asyncWithMpiClient(
                MiuraCommandType.ASK_FOR_PIN,
                AskForPinCallback(
                        transactionAmount,
                        transactionCurrency,
                        this,
                        maskedTrack2Data,
                        topLineLabel
                )
        )
    }

    override fun getBatteryStatus() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.GET_BATTERY_STATUS) { mpiClient ->
            val batteryStatus = mpiClient.batteryStatus(InterfaceType.MPI, false)
            if (batteryStatus == null) {
                listener.onGetBatteryStatusInfoFailed("Null status returned")
            } else {
                listener.onGetBatteryStatusInfo(
                        BinaryUtil.ubyteToInt(batteryStatus.mChargingStatus.value),
                        batteryStatus.mBatteryLevel
                )
            }
        }
    }

    override fun getBluetoothInfo() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.GET_BLUETOOTH_INFO) { mpiClient ->
            val bluetoothInfo = mpiClient.bluetoothInfo
            listener.onGetBluetoothInfo(bluetoothInfo)
        }
    }

    override fun getDeviceCapabilities() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.GET_DEVICE_CAPABILITIES) { mpiClient ->
            val deviceCapabilities = mpiClient.getDeviceInfo(InterfaceType.MPI)
            if (deviceCapabilities != null) {
                listener.onGetDeviceCapabilities(deviceCapabilities.map { OnoMiuraDeviceCapability(it.name, it.value) })
            } else {
                listener.onGetDeviceCapabilitiesFailed("we got Null device capabilities")
            }
        }
    }

    override fun getP2PEStatus(isKeyInjectionVerification: Boolean) {
        Logger.i(tag, "getP2PEStatus isKeyInjectionVerification = $isKeyInjectionVerification")
        miuraManager.asyncWithMpiClient(MiuraCommandType.GET_P2PE_STATUS) { mpiClient ->
            Logger.d(tag, "inside with mpiClient")

            val p2peStatus = mpiClient.p2peStatus(InterfaceType.MPI)

            Logger.d(tag, "got status $p2peStatus")

            // When the status is null, all three flags are passed as null rather than reported as
            // a failure. The verification flag is passed through so the listener can tell which
            // caller asked.
            listener.onGetP2PEStatusInfo(p2peStatus?.isInitialised, p2peStatus?.isPINReady, p2peStatus?.isSREDReady, isKeyInjectionVerification)
        }
    }

    override fun getPEDConfig() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.GET_PED_CONFIG) { mpiClient ->
            val pedConfig = mpiClient.configuration
            listener.onGetPEDConfigInfo(pedConfig)
        }
    }

    /**
     * Public form. The same command type tags the job and is returned in whichever callback fires,
     * along with the text that was shown.
     */
    override fun displayText(
            miuraText: OnoMiuraText,
            clearCommandAfterExecution: MiuraCommandType
    ) {
        displayText(miuraText, onSuccess = {
            listener.onTextDisplayed(clearCommandAfterExecution, miuraText)
        }, onError = {
            listener.onTextDisplayedFailed(clearCommandAfterExecution, miuraText)
        }, commandType = clearCommandAfterExecution)
    }

    override fun doEMV(
            transactionAmount: Long,
            transactionCurrency: OnoCurrency
    ) {
        miuraManager.asyncWithMpiClient(
                MiuraCommandType.DO_EMV,
                DoEmvAction(
                        transactionAmount,
                        transactionCurrency,
                        this
                )
        )
    }

    override fun processARPC(arpc: SensitiveString) {
        miuraManager.asyncWithMpiClient(
                MiuraCommandType.PROCESS_ARPC,
                ProcessARPCAction(arpc, this)
        )
    }

    /**
     * Disables the card reader and then removes all five handlers, including the connection
     * handlers that openSession registered.
     */
    override fun transactionCompleted() {
        cardStatus(false, MiuraCommandType.UNREGISTER_LISTENERS)
        deregisterEventHandlers()
    }

    override fun hardResetAndReconnectDevice(onReconnect: () -> Unit, onDisconnected: () -> Unit) {
        Logger.i(tag, "hardResetAndReconnectDevice")
        miuraManager.asyncWithMpiClient(MiuraCommandType.HARD_RESET) { mpiClient ->
            Logger.d(tag, "ContinueTransaction(Abort) to make sure that there's no transaction stuck on the mpi state before resetting the machine")
            mpiClient.continueTransaction(InterfaceType.MPI, MagicValues.ABORT_TRANSACTION_ARPC)
            Logger.d(tag, "AbortTransaction to make sure that there's no transaction stuck on the mpi state before resetting the machine")
            mpiClient.abortTransaction(InterfaceType.MPI)
            hardResetAndReconnectDevice(mpiClient, onReconnect, onDisconnected)
        }
    }

    /**
     * Polls for the device to come back after a hard reset. If no disconnect has been seen, the
     * check is handed to checkReconnectAfterDelay. While still disconnected, it retries openSession
     * every betweenAttemptDelayInSeconds until attempt reaches totalConnectionAttempts. Worst case
     * is 4 s + 15 × 5 s = 79 s of delays, plus the time taken by each openSession, before
     * reconnectFinished gives up.
     */
    internal fun checkReconnect(mpiClient: MpiClient, attempt: Int, onReconnect: () -> Unit, onDisconnected: () -> Unit) {
        // deviceDisconnected is only set by deviceConnectionHandler. If no disconnect arrived
        // during the initial delay, the flag is still false from the reset.
        if (!deviceDisconnected) {
            Logger.i(tag, "Device says reconnected, wait 1 second and test if true")

            GlobalScope.launch(
                    block = {
                        checkReconnectAfterDelay(
                                mpiClient,
                                attempt,
                                onReconnect,
                                onDisconnected
                        )
                    }
            )
        } else if (attempt < this.totalConnectionAttempts) {
            Logger.d(tag, "Terminal connecting attempt: $attempt of $totalConnectionAttempts")
            Logger.d(tag, "Device is still disconnected, wait $betweenAttemptDelayInSeconds seconds and then try connect again")

            // A failed open is logged and ignored. The next poll decides from the flag whether the
            // device is back.
            try {
                Logger.d(tag, "Attempting to connect again")
                mpiClient.openSession()
            } catch (ex: Exception) {
                Logger.d(tag, "Opening session failed: $ex, this happens sometimes and can be safe to ignore")
            }

            // Each retry runs in a new coroutine after the delay, so the calling thread is not
            // blocked and the waits do not pile up on one call stack.
            GlobalScope.launch {
                delay(betweenAttemptDelayInSeconds * 1000)
                checkReconnect(mpiClient, attempt + 1, onReconnect, onDisconnected)
            }
        } else {
            reconnectFinished(mpiClient, attempt, onReconnect, onDisconnected)
        }
    }

    /**
     * Swaps the temporary handler out and the listener's connection handlers back in before
     * deciding. The outcome rests on the flag as it stands at this moment.
     */
    internal fun reconnectFinished(mpiClient: MpiClient, attempt: Int, onReconnect: () -> Unit, onDisconnected: () -> Unit) {
        mpiClient.mpiEvents.Connected.deregister(deviceConnectionHandler)
        mpiClient.mpiEvents.Disconnected.deregister(deviceConnectionHandler)
        registerDeviceConnectionHandlers()

        // Still disconnected means every attempt failed, so the listener hears
        // terminalDisconnected before the caller's onDisconnected runs.
        if (deviceDisconnected) {
            Logger.e(tag, "Device never reconnected after $attempt attempts, update failed")
            listener.terminalDisconnected()
            onDisconnected()
        } else {
            Logger.d(tag, "Device reconnected after $attempt attempts, update completed successfully")
            onReconnect()
        }
    }

    /**
     * Order matters here. The flag is cleared and the listener's handlers are removed before
     * resetDevice, so the disconnect caused by the reset only updates the flag and does not reach
     * the listener as a normal disconnect.
     */
    internal fun hardResetAndReconnectDevice(mpiClient: MpiClient, onReconnect: () -> Unit, onDisconnected: () -> Unit) {
        Logger.i(tag, "Start device reset")
        deviceDisconnected = false

        unregisterDeviceConnectionListeners()

        // Registered on the client before the reset command, so a disconnect that happens during
        // the reset is not missed.
        mpiClient.mpiEvents.Connected.register(deviceConnectionHandler)
        mpiClient.mpiEvents.Disconnected.register(deviceConnectionHandler)

        mpiClient.resetDevice(InterfaceType.MPI, ResetDeviceType.Hard_Reset)
        Logger.i(tag, "MpiClient reported device finished hard reset")
        GlobalScope.launch {
            Logger.i(tag, "initial delay $initialDelayInSeconds seconds to see if device disconnects")
            delay(initialDelayInSeconds * 1000)
            // Polling starts at attempt 0, four seconds after resetDevice returns.
            checkReconnect(mpiClient, 0, onReconnect, onDisconnected)
        }
    }
    /**
     * Draws a 16-slot progress bar. At 0.5 there are 8 '=' and 8 spaces, giving "[========>
     * ]" and "50%". At 0.01 the bar has no '=' and 16 spaces. Values above 1 are clamped to 16
     * bars, but the percent label is not clamped. Zero or negative shows terminalText unchanged.
     */
    internal fun displayTerminalProgressText(terminalText: OnoMiuraText, percentage: Float, mpiClient: MpiClient) {
        val textLength = 16
        val numberOfBars = min((percentage * textLength).toInt(), textLength)
        val numberOfSpaces = textLength - numberOfBars
        val displayText =
                if (percentage > 0f) {
                    OnoMiuraText(
                            terminalText.topLineMaxOf21Chars,
                            "Please wait...",
                            StringBuilder()
                                    .append("[")
                                    .apply { for (index in 0 until numberOfBars) append("=") }
                                    .append(">")
                                    .apply { for (index in 0 until numberOfSpaces) append(" ") }
                                    .append("]")
                                    .toString(),
                            (percentage * 100).toInt().toString() + "%"
                    )
                } else terminalText
        // Runs directly on the client it is given, not through asyncWithMpiClient, so it executes
        // on the caller's thread.
        mpiClient.displayText(InterfaceType.MPI, displayText.toCenteredText(), true, true, true)
    }

    override fun performUpdate(availableUpdate: AvailableUpdate, downloadedFiles: Map<String, ByteArray?>, os: OnoMiuraOS?) {
        Logger.i(
                tag = tag,
                message = "performUpdates: ${downloadedFiles.keys.joinToString()}",
                component = Logger.Component.UPDATE_COMPONENT
        )
        // The listener is told updates are being copied before the update job is queued, so the
        // message appears even if the client turns out to be null.
        listener.terminalConnectingMessageUpdated(TerminalStatusMessage.UpdateMessages.COPYING_UPDATES.translated())

        miuraManager.asyncWithMpiClient(MiuraCommandType.PERFORM_UPDATE, PerformUpdateAction(downloadedFiles, this, os, availableUpdate))
    }

    override fun doYouWantToTipPrompt(promptMessage: OnoMiuraText) {
        // Registers the key, card and device status handlers before the prompt is shown, so they
        // are in place once the prompt appears.
        registerEventHandlers()
        displayText(promptMessage, MiuraCommandType.DO_YOU_WANT_TO_TIP)
    }

    override fun askForTipAmount(
            topLinePromptIndex: Int,
            secondLinePromptIndex: Int,
            thirdLinePromptIndex: Int,
            maxNumIntDigits: Int,
            numFractalDigits: Int,
            numberPlaceHolder: String
    ) {
        miuraManager.asyncWithMpiClient(
                MiuraCommandType.TIP_AMOUNT_ENTRY,
                TipAmountCallback(
                        topLinePromptIndex,
                        secondLinePromptIndex,
                        thirdLinePromptIndex,
                        maxNumIntDigits,
                        numFractalDigits,
                        numberPlaceHolder,
                        this
                )
        )
    }

    override fun enableKeypad() {
        miuraManager.asyncWithMpiClient(MiuraCommandType.ENABLE_KEYPAD) { mpiClient ->
            listener.keypadStatus(
                    mpiClient.keyboardStatus(InterfaceType.MPI, StatusSettings.Enable, BacklightSettings.Enable)
            )
        }
    }

    /**
     * Disables the card reader and reports a contact card timeout for the prompt mode that was
     * waiting.
     */
    internal fun contactCardPresentationTimeout(cardPresentationMode: CardPromptMode) {
        cardStatus(false, MiuraCommandType.START_TRANSACTION)
        listener.onStartTransactionFailed(
                cardPresentationMode,
                OnoMiuraTransactionError.CONTACT_PRESENT_CARD_TIMEOUT
        )
    }

    /**
     * An exhaustive when with no else, so a new TransactionResponse constant fails compilation
     * here until it is mapped. INVALID_ISSUER is the one case mapped to a differently named value,
     * INVALID_DATA.
     */
    internal fun mappedTransactionError(transactionError: TransactionResponse): OnoMiuraTransactionError {
        return when (transactionError) {
            TransactionResponse.UNKNOWN -> OnoMiuraTransactionError.UNKNOWN
            TransactionResponse.TERMINAL_NOT_READY -> OnoMiuraTransactionError.TERMINAL_NOT_READY
            TransactionResponse.DATA_MISSING -> OnoMiuraTransactionError.DATA_MISSING
            TransactionResponse.INVALID_DATA -> OnoMiuraTransactionError.INVALID_DATA
            TransactionResponse.UNSUPPORTED_CARD_MSR_ALLOWED -> OnoMiuraTransactionError.UNSUPPORTED_CARD_MSR_ALLOWED
            TransactionResponse.COMMAND_NOT_ALLOWED -> OnoMiuraTransactionError.COMMAND_NOT_ALLOWED
            TransactionResponse.INVALID_CARD_NO_MSR_ALLOWED -> OnoMiuraTransactionError.INVALID_CARD_NO_MSR_ALLOWED
            TransactionResponse.NO_SMARTCARD_IN_SLOT -> OnoMiuraTransactionError.NO_SMARTCARD_IN_SLOT
            TransactionResponse.CARD_READ_ERROR_MSR_ALLOWED -> OnoMiuraTransactionError.CARD_READ_ERROR_MSR_ALLOWED
            TransactionResponse.INVALID_ISSUER -> OnoMiuraTransactionError.INVALID_DATA
            TransactionResponse.USER_CANCELLED -> OnoMiuraTransactionError.USER_CANCELLED
            TransactionResponse.CONTACTLESS_TIMEOUT -> OnoMiuraTransactionError.CONTACTLESS_TIMEOUT
            TransactionResponse.CONTACTLESS_ABORT_BY_CARD_INSERT -> OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_CARD_INSERT
            TransactionResponse.CONTACTLESS_ABORT_BY_SWIPE -> OnoMiuraTransactionError.CONTACTLESS_ABORT_BY_SWIPE
            TransactionResponse.CONTACTLESS_INSERT_OR_SWIPE -> OnoMiuraTransactionError.CONTACTLESS_INSERT_OR_SWIPE
            TransactionResponse.CONTACTLESS_INSERT_SWIPE_OR_OTHER_CARD -> OnoMiuraTransactionError.CONTACTLESS_INSERT_SWIPE_OR_OTHER_CARD
            TransactionResponse.CONTACTLESS_INSERT_CARD -> OnoMiuraTransactionError.CONTACTLESS_INSERT_CARD
            TransactionResponse.CONTACTLESS_HARDWARE_ERROR -> OnoMiuraTransactionError.CONTACTLESS_HARDWARE_ERROR
        }
    }

    /**
     * Each known error maps by name. A null error falls through the elvis to UNKNOWN.
     */
    internal fun mappedPinEntryError(pinEntryError: OnlinePINError?): OnoMiuraPinEntryError {
        return when(pinEntryError) {
            OnlinePINError.NO_PIN_KEY -> OnoMiuraPinEntryError.NO_PIN_KEY
            OnlinePINError.INTERNAL_ERROR -> OnoMiuraPinEntryError.INTERNAL_ERROR
            OnlinePINError.INVALID_PARAM -> OnoMiuraPinEntryError.INVALID_PARAM
            null -> null
        } ?: OnoMiuraPinEntryError.UNKNOWN
    }

    /**
     * Private form taking callbacks. DisplayTextAction decides which callback runs, and callers
     * chain further commands from onSuccess.
     */
    private fun displayText(
            miuraText: OnoMiuraText,
            onSuccess: (String) -> Unit,
            onError: (String) -> Unit,
            commandType: MiuraCommandType
    ) {
        miuraManager.asyncWithMpiClient(
                commandType,
                DisplayTextAction(
                        miuraText,
                        onSuccess,
                        onError
                )
        )
    }

    private fun deregisterEventHandlers() {
        miuraManager.mpiEvents.KeyPressed.deregister(keyPressEventHandler)
        miuraManager.mpiEvents.CardStatusChanged.deregister(cardStatusChanged)
        miuraManager.mpiEvents.DeviceStatusChanged.deregister(deviceStatusHandler)
        miuraManager.mpiEvents.Connected.deregister(deviceConnectedHandler)
        miuraManager.mpiEvents.Disconnected.deregister(deviceDisconnectedHandler)
    }

    /**
     * Copies card data into the library's Track2Data. A null expiration date, PAN or raw data
     * passes through as null via the safe calls. The service code is always wrapped.
     */
    internal fun toTrack2Data(
            track2Data: OnoMiuraCardData.OnoMiuraTrack2Data
    ) = Track2Data().apply {
        setExpirationDate(track2Data.expirationDate?.value)
        setServiceCode(ServiceCode(track2Data.serviceCode))
        setIsMasked(track2Data.isMasked)
        setPAN(track2Data.pan?.value)
        setRaw(track2Data.sensitizedRaw?.byteArray)
    }

    /**
     * Most commands sent through miuraManager are funnelled here. The client is read once into a
     * local, so the null check and the job use the same instance. With no client, the listener
     * gets onAsyncProcessException with no throwable and the block never runs.
     */
    private fun MiuraManager.asyncWithMpiClient(
            miuraCommand: MiuraCommandType,
            mpiClientFunction: (MpiClient) -> Unit
    ) {
        val mpiClient = mpiClient

        if (mpiClient == null) {
            listener.onAsyncProcessException(miuraCommand, "Null mpiClient", null)
        } else {
            // The block runs through OnoSDK.asyncProcess with a handler tagged by the command, so
            // an exception thrown inside can be tied back to that command.
            OnoSDK.asyncProcess(
                    asyncExceptionHandler(miuraCommand),
                    AsyncWithMpiClientAction(mpiClientFunction, mpiClient)
            )
        }
    }

    /**
     * A null result is treated as a failed read by getDeviceP2PEFiles, which throws with the file
     * name.
     */
    private fun getFileFromPED(
        mpiClient: MpiClient,
        fileName: String,
        readProgressHandler: GetFileProgressHandler
    ): ByteArray? {
        return GetDeviceFile.getDeviceFile(mpiClient, InterfaceType.MPI, fileName, readProgressHandler)
    }

    /**
     * Defaults write the whole array from offset 0, with no checksum, a timeout of 100 and
     * Truncate selection. A negative select result throws. Otherwise the boolean from streamBinary
     * is returned, and false makes the caller throw.
     */
    private fun writeFileToPED(
        mpiClient: MpiClient,
        pedFileName: String,
        pedFileData: ByteArray,
        needMd5sum: Boolean = false,
        writeOffset: Int = 0,
        writeTimeout: Int = 100,
        fileSelectionOption: SelectFileMode = SelectFileMode.Truncate
    ): Boolean {
        val selectFileReturnValue = mpiClient.selectFile(InterfaceType.MPI, fileSelectionOption, pedFileName)
        if (selectFileReturnValue < 0)
            throw Exception(OnoMiuraStatusMessages.NEGATIVE_PED_FILE_SIZE(pedFileName))

        return mpiClient.streamBinary(
            InterfaceType.MPI,
            needMd5sum, //doChecksum
            pedFileData, //data
            writeOffset,//offset:
            pedFileData.size, //length
            writeTimeout //timeout
        )
    }
}
