/*
 * Drives a card reader over Bluetooth LE and relays its packets to a listener and to HTTP.
 * connect() opens GATT and arms a timeout that retries, and the callback then runs a fixed
 * handshake: discover services, subscribe to the power characteristic, answer power "0" with a
 * connect write, on power "1" subscribe to the receive characteristic, then send a
 * TerminalRequest. The reader's TerminalResponse is parsed into TerminalInfo and reported as a
 * connection. Outgoing messages become null-terminated string packets that messageQueue writes to
 * the transmit characteristic, one write at a time per characteristic, as gated by busyWriting.
 * Incoming WebRequest packets are performed with Retrofit and answered with a WebResponse packet.
 */
package com.melvavik.ono.android.datecs.service

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.google.gson.Gson
import com.melvavik.ono.android.api.OnoOkHttpClientFactory
import com.melvavik.ono.android.api.interceptors.HttpLoggingInterceptor
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.datecs.enums.DatecsMessageType
import com.melvavik.ono.common.datecs.models.DatecsMessagePacket
import com.melvavik.ono.common.datecs.service.DatecsServiceProtocol
import com.melvavik.ono.common.datecs.service.datecs.DatecsMessageQueue
import com.melvavik.ono.common.datecs.service.datecs.IDatecsSDKServiceListener
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.print.OnoPrinterActions
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.terminal.TerminalActions.GotKeyCheckValues
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.ono.common.modules.terminal.models.TerminalInfo
import com.melvavik.ono.common.modules.transaction.enums.OnoCurrency
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.store.StoreActions.ClearStaleState
import com.melvavik.ono.common.timer.ITimerJob

import java.util.UUID
import java.util.concurrent.TimeUnit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Holds one GATT connection at a time. The store actions go out through dispatch, and connection
 * and message events go to the listener.
 */
class DatecsSDKService(
    dispatch: (Action) -> Unit,
    private val context: Context,
) :
    DatecsServiceProtocol(dispatch) {
    val TAG = OnoSDK.loggingTag("datecs", "DatecsSDKService")

    /**
     * Replaced on every connect() and set to null when the callback reports STATE_DISCONNECTED, so
     * writes made after that find no characteristic and fail.
     */
    var bluetoothGatt: BluetoothGatt? = null
    /**
     * While this is null, composeAndSendMessage drops every outgoing message. Its state, set from
     * outside via terminalUpdated, is what both the connect timeout and the disconnect callback
     * test.
     */
    var terminal: Terminal? = null
    var listener: IDatecsSDKServiceListener? = null
    /**
     * Holds whichever timer is pending, either the connect timeout or the retry delay.
     * handleTerminalInfoPacket cancels it.
     */
    var connectTimer: ITimerJob? = null
    /**
     * Counts the retries made after timeouts. It goes back to 0 on a parsed terminal info or after
     * the final failure.
     */
    var connectionAttempt = 0
    /**
     * True for a characteristic from the moment writeCharacteristic is accepted until
     * onCharacteristicWrite reports back. While it is true, writeData refuses a second write to
     * that UUID.
     */
    var busyWriting: HashMap<UUID, Boolean> = HashMap()
    var isPoweringUp = false
    /**
     * The queue pushes each chunk through writeData on the transmit characteristic. The next chunk
     * is only sent when onCharacteristicWrite confirms the previous one and calls writeQueue.
     */
    val messageQueue = DatecsMessageQueue {
        writeData(it, DATECS_TRANSMIT_CHARACTERISTIC)
    }

    companion object {
        /**
         * Sent as text ("2") as the only field of the TerminalRequest once the receive channel is
         * subscribed.
         */
        private const val DATECS_BT_API_VERSION = 2

        /**
         * The retry count and the timers below are in milliseconds, except the web service
         * timeout, which is in seconds. With 2 retries a reader that never answers gets three
         * tries and fails after about 10+2+10+2+10 = 34 s.
         */
        private const val RETRY_CONNECTION_COUNT = 2
        private const val CONNECT_TIMEOUT = 10 * 1000L
        private const val WAIT_CONNECT_RETRY = 2 * 1000L
        private const val WAIT_POWER_UP = 2 * 1000L
        private const val DEFAULT_WEBSERVICE_TIMEOUT = 55L

        private val DATECS_SERVICE_UUID = UUID.fromString("d839fc3c-84dd-4c36-9126-187b07255111")
        val DATECS_RECEIVE_CHARACTERISTIC =
            UUID.fromString("1f6b14c9-97fa-4f1e-aaa6-7e152fdd04f4")
        /**
         * This is the standard Client Characteristic Configuration descriptor. Writing
         * ENABLE_NOTIFICATION_VALUE to it makes the reader start sending notifications.
         */
        private val DATECS_RECEIVE_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val DATECS_TRANSMIT_CHARACTERISTIC = UUID.fromString("b378db85-4ec3-4daa-828e-1b99607bd6a0")
        private val DATECS_POWER_CHARACTERISTIC = UUID.fromString("22ffc547-1bef-48e2-aa87-b87e23ac0bbd")
        private val DATECS_CONNECT_CHARACTERISTIC = UUID.fromString("f953144b-e33a-4079-b202-e3d7c1f3dbb0")

    }

    fun setSDKServiceListener(serviceListener: IDatecsSDKServiceListener) {
        listener = serviceListener
    }

    /**
     * Expects the packet fields method, url, a block of newline-separated alternating keys and
     * values, and an optional body. For example, "a\n1\nb\n2" gives {a=1, b=2}. Because the pair
     * count is size/2, a trailing key with no value is dropped, and an empty block gives no
     * parameters.
     */
    fun handleWebRequest(packet: DatecsMessagePacket) {
        val params = packet.toStringArray()
        if (params.size < 3) {
            Logger.w(TAG, "handleWebRequest: malformed request with ${params.size} fields")
            return
        }
        val method = params[0]
        val url = params[1]
        Logger.d(TAG, "handleWebRequest: $packet $url")
        val strParamList = params[2].split("\n")
        val count = strParamList.count() / 2
        val paramList = mutableMapOf<String, String>()
        for (idx in 0..count - 1) {
            paramList.put(strParamList[idx * 2], strParamList[idx * 2 + 1])
        }
        val body = if (params.size > 3) params[3] else null
        // A new client and Retrofit instance are built for each request, each with 55 s call,
        // read, write and connect timeouts.
        val logging = HttpLoggingInterceptor()

        val okHttpClient = OnoOkHttpClientFactory.okHttpClientBuilder()
            .callTimeout(DEFAULT_WEBSERVICE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_WEBSERVICE_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_WEBSERVICE_TIMEOUT, TimeUnit.SECONDS)
            .connectTimeout(DEFAULT_WEBSERVICE_TIMEOUT, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()

        // Retrofit needs a base URL at build time. The url taken from the packet is handed to the
        // service method as is.
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl("https://api.payments.example")
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()

        val service = retrofit.create(DatecsWebService::class.java)
        var call: Call<String>
        // Any method other than exactly "POST" is sent as a GET. A POST with no body sends an
        // empty string.
        if (method == "POST") {
            Logger.d(TAG, "Performing POST")
            call = service.performPost(url, paramList, body ?: "")
        } else {
            Logger.d(TAG, "Performing GET")
            call = service.performGet(url, paramList);
        }
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                // These header names are removed before the headers are forwarded. The check is an
                // exact string match.
                val ignoreList = setOf(
                    "set-cookie",
                    "cf-cache-status",
                    "cf-request-id",
                    "expect-ct",
                    "cf-ray",
                    "vary",
                    "Access-Control-Allow-Origin",
                    "server"
                )
                val headers = response.headers().names().filter { !ignoreList.contains(it) }
                // Produces the same alternating shape as the request parameters, keeping only the
                // first value of each header. For example, "content-type\ntext/plain\ndate\n…".
                val headerString = headers.joinToString("\n") {
                    it + "\n" + response.headers().values(it)[0]
                }

                // The reply fields are status code, status message, headers and body. For non-2xx
                // responses the error body is sent, and an empty string if there is none.
                composeAndSendMessage(
                    DatecsMessageType.WebResponse,
                    response.code().toString(),
                    response.message(),
                    headerString,
                    response.body() ?: response.errorBody()?.string() ?: ""
                )
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                Logger.d(TAG, "onFailure: $t")
                // A transport failure is reported to the reader as status "0" with empty headers
                // and body.
                composeAndSendMessage(DatecsMessageType.WebResponse, "0", "Network Error", "", "")
            }

        })
    }

    /**
     * Enables notifications locally and writes the CCCD. Completion arrives in onDescriptorWrite,
     * which moves the handshake on. If the service or characteristic is missing, the link is
     * dropped and the connection reported as failed. A missing descriptor silently stalls the
     * handshake until the connect timer fires.
     */
    @SuppressLint("MissingPermission")
    fun initialiseReceiveChannel(gatt: BluetoothGatt?, uuid: UUID) {
        val service = gatt?.getService(DATECS_SERVICE_UUID)
        val characteristic = service?.getCharacteristic(uuid)

        // enable notifications on the channel
        characteristic?.let { theCharacteristic ->
            gatt?.setCharacteristicNotification(theCharacteristic, true)
            val descriptor = theCharacteristic.getDescriptor(DATECS_RECEIVE_DESCRIPTOR)
            descriptor?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt?.writeDescriptor(it)
            }
        } ?: run {
            disconnect()
            listener?.onBluetoothConnectFailed("Partial bond detected");
        }
    }

    /**
     * Turns off only the local notification routing. No descriptor write is made, so
     * onDescriptorWrite is not triggered.
     */
    @SuppressLint("MissingPermission")
    fun closeReceiveChannel(gatt: BluetoothGatt?, uuid: UUID) {
        val service = gatt?.getService(DATECS_SERVICE_UUID)
        val characteristic = service?.getCharacteristic(uuid)
        // disable notifications on the channel
        characteristic?.let {
            gatt?.setCharacteristicNotification(it, false)
        }
    }

    /**
     * Returns true only when a GATT write was actually started. It returns false for empty data, a
     * write still in flight on that UUID, a missing characteristic, or a rejected write. In the
     * last two cases the busy flag is cleared so that a later call can try again.
     */
    @SuppressLint("MissingPermission")
    fun writeData(byteArray: ByteArray, uuid: UUID): Boolean {
        if (byteArray.isNotEmpty() && busyWriting[uuid] != true) {
            busyWriting[uuid] = true
            val characteristic = bluetoothGatt?.getService(DATECS_SERVICE_UUID)?.getCharacteristic(uuid)

            characteristic?.let { theCharacteristic ->
                theCharacteristic.value = byteArray
            }

            val written = characteristic?.let { theCharacteristic ->
                bluetoothGatt?.writeCharacteristic(theCharacteristic)
            } == true
            if (!written) busyWriting[uuid] = false
            return written
        }
        return false
    }

    /**
     * Clears pending queue data and every busy flag together, so that the next send starts from an
     * idle state.
     */
    fun resetMessageQueue() {
        Logger.d(TAG, "resetMessageQueue")
        messageQueue.reset()
        busyWriting.clear()
    }

    /**
     * Each non-null string is encoded as UTF-8 and followed by a zero byte. For example, ("GBP",
     * "10") becomes "GBP\0" then "10\0". A null argument is skipped entirely, so the fields after
     * it move forward one position.
     */
    fun composeAndSendMessage(command: DatecsMessageType, vararg strings: String?) {
        Logger.d(TAG, "composeAndSendMessage: $command")
        if (terminal == null) {
            Logger.w(TAG, "composeAndSendMessage: terminal disconnected")
            resetMessageQueue()
        } else {

            var bytes = byteArrayOf()

            for (string in strings) {
                string?.let {
                    // convert string to bytes and add a null terminator
                    bytes += it.toByteArray() + 0.toByte()
                }
            }

            val packet = DatecsMessagePacket(command, bytes)
            messageQueue.sendMessage(packet)
        }
    }

    /**
     * The packet's text is parsed as JSON into TerminalInfo. A stored serial of "unknown" (in any
     * case) is replaced by the reader's own serial. If the reader gives none, the connection is
     * refused.
     */
    fun handleTerminalInfoPacket(packet: DatecsMessagePacket) {
        val gson = Gson()
        try {
            terminal?.let { newTerminal ->
                Logger.d(TAG, packet.toString())
                val tInfo = gson.fromJson(packet.toString(), TerminalInfo::class.java)
                tInfo?.let {
                    // A successful parse ends the retry cycle, so a later connect starts counting
                    // from zero again.
                    connectionAttempt = 0
                    Logger.d(TAG, "onBluetoothConnected")
                    var correctSerialNumber = newTerminal.serialNumber
                    if (correctSerialNumber!!.lowercase() == "unknown") {
                        if (it.serialNumber != null) {
                            correctSerialNumber = it.serialNumber
                        } else {
                            listener?.onBluetoothConnectFailed("Unable to connect to unknown reader")
                            this.disconnect()
                            return@let
                        }
                    }
                    Logger.w(TAG, "handleTerminalInfoPacket> Card reader: " + newTerminal.serialNumber + " -> " + correctSerialNumber)
                    // The reported terminal is always marked as model NEO and carries the resolved
                    // serial.
                    val updatedTerminal = newTerminal.copy(model = TerminalModel.NEO, serialNumber = correctSerialNumber)
                    listener?.onBluetoothConnected(updatedTerminal, it, correctSerialNumber)
                } ?: run {
                    this.disconnect()
                    listener?.onBluetoothConnectFailed("Missing terminal info response")
                }
            }
        } catch(e: Exception) {
            Logger.e(TAG, "Unable to parse TerminalInfo from reader: ${e.message}")
            Logger.d(TAG, packet.toString())
            this.disconnect()
            listener?.onBluetoothConnectFailed("Malformed terminal info response")
        }
        // Runs on every path, including failures, so that the timeout cannot fire a retry after
        // the outcome is already known.
        connectTimer?.cancel()
    }

    /**
     * Also called by the retry timer with the same terminal. Each call clears stale store state
     * again, closes any previous GATT and arms a fresh 10 s timeout. autoConnect is false, so the
     * attempt is direct and can time out.
     */
    @SuppressLint("MissingPermission")
    override fun connect(terminal: Terminal) {
        dispatch(ClearStaleState())
        Logger.d(TAG, "connect ${terminal.address}")
        this.terminal = terminal
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothGatt?.close()
        bluetoothGatt =
            bluetoothManager.adapter.getRemoteDevice(terminal.address)
                .connectGatt(context, false, DatecsGattCallback())

        // connection timeout
        connectTimer = OnoSDK.timerFactory().startTimer(CONNECT_TIMEOUT) {
            // Success is judged by the terminal state pushed in through terminalUpdated, not by
            // the GATT link state. Attempt values 0 and 1 lead to a retry after 2 s, and value 2
            // reports the failure.
            if (this.terminal?.state != TerminalState.CONNECTED) {
                Logger.d(TAG, "connect> timeout")
                this.disconnect()
                if (connectionAttempt < RETRY_CONNECTION_COUNT) {
                    Logger.d(TAG, "connect> retry")
                    // wait and try to reconnect again
                    connectionAttempt++
                    connectTimer = OnoSDK.timerFactory().startTimer(WAIT_CONNECT_RETRY) {
                        Logger.d(TAG, "connect> trying again $connectionAttempt")
                        connect(terminal)
                    }
                } else {
                    Logger.d(TAG, "connect> onBluetoothConnectFailed")
                    connectionAttempt = 0
                    listener?.onBluetoothConnectFailed("Timeout waiting for terminal to respond")
                }
            }
        }
    }

    /**
     * Only asks GATT to disconnect. Closing the GATT and clearing it happen when
     * STATE_DISCONNECTED arrives in the callback.
     */
    @SuppressLint("MissingPermission")
    override fun disconnect() {
        Logger.d(TAG, "disconnect")
        bluetoothGatt?.disconnect()
        resetMessageQueue()
    }

    /**
     * The field order in the ChargeRequest is transaction id, currency code, amount, tip, merchant
     * id and sdk meta, all sent as text.
     */
    override fun startTransaction(
        transactionAmount: Long,
        transactionCurrency: OnoCurrency,
        clientTransactionId: String,
        tipAmountInCentsIncludedInAmount: Int,
        onoMerchantId: String,
        sdkMeta: String
    ) {
        composeAndSendMessage(
            DatecsMessageType.ChargeRequest,
            clientTransactionId,
            transactionCurrency.currencyCode.toString(),
            transactionAmount.toString(),
            tipAmountInCentsIncludedInAmount.toString(),
            onoMerchantId,
            sdkMeta
        )
    }

    override fun requestTipAmount(transactionAmount: Long, transactionCurrency: OnoCurrency) {
        composeAndSendMessage(DatecsMessageType.TipRequest, transactionCurrency.currencyCode.toString(), transactionAmount.toString())
    }

    /**
     * The state carried here is what the connect timeout and the disconnect callback rely on.
     */
    override fun terminalUpdated(updatedTerminal: Terminal) {
        terminal = updatedTerminal
    }

    override fun transactionDismissed() {
        composeAndSendMessage(DatecsMessageType.TransactionDismissed)
    }

    /**
     * Answers at once with an empty map and sends nothing to the reader.
     */
    override fun getKeyCheckValues() {
        dispatch(GotKeyCheckValues(mapOf()))
    }

    override fun transactionResponse(onoTransactionResult: String?) {
        composeAndSendMessage(DatecsMessageType.TransactionResponse, onoTransactionResult)
    }

    override fun printReceipt(onoPrintRequest: String?) {
        composeAndSendMessage(DatecsMessageType.PrintRequest, onoPrintRequest)
    }

    override fun checkPrinterStatus() {
        // With no terminal there is no printer to ask, and the caller hears so.
        if (terminal == null) dispatch(OnoPrinterActions.PrinterStatus(OnoPrinterStatus.NoDevice))
        else composeAndSendMessage(DatecsMessageType.PrinterStatusRequest)
    }

    /**
     * The GATT callbacks carry out the handshake, in order: connected, services discovered, power
     * subscribed, power status, receive subscribed, terminal request.
     */
    inner class DatecsGattCallback : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                // The listener hears about a disconnect only if the terminal was CONNECTED. A drop
                // during the handshake is left to the connect timer.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    Logger.i(TAG, "onConnectionStateChange received: STATE_DISCONNECTED")
                    bluetoothGatt?.close()
                    bluetoothGatt = null
                    resetMessageQueue()
                    if (terminal?.state == TerminalState.CONNECTED) {
                        terminal = null
                        Logger.i(TAG, "onBluetoothDisconnected")
                        listener?.onBluetoothDisconnected()
                    }
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    Logger.i(TAG, "onConnectionStateChange received: STATE_CONNECTED ${terminal?.serialNumber}")

                    bluetoothGatt?.discoverServices()
                }
            }
        }

        /**
         * Only a successful discovery moves the handshake on. On failure, the connect timer
         * handles recovery.
         */
        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.d(TAG, "onServicesDiscovered received: $status")
                isPoweringUp = false
                initialiseReceiveChannel(gatt, DATECS_POWER_CHARACTERISTIC)
            }
        }

        /**
         * The busy flag for the characteristic is cleared on success and on failure alike. Only a
         * successful transmit write pulls the next chunk from the queue, so after a failed one the
         * queue waits until another send or a reset.
         */
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            when (status) {
                BluetoothGatt.GATT_SUCCESS -> {
                    characteristic?.let {
                        it.uuid?.let { uuid ->
                            busyWriting[uuid] = false
                        }
                    }
                    if (characteristic?.uuid == DATECS_TRANSMIT_CHARACTERISTIC) {
                        messageQueue.writeQueue()
                    }
                }
                else -> {
                    Logger.e(TAG, "onCharacteristicWrite: failure ${characteristic?.uuid}")
                    characteristic?.uuid?.let { uuid ->
                        busyWriting[uuid] = false
                    }
                }
            }
        }

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            when {
                characteristic?.uuid == DATECS_RECEIVE_CHARACTERISTIC -> {
                    characteristic?.let { theCharacteristic ->
                        messageQueue.queueReadData(theCharacteristic.value) {
                            when (it.command) {
                                DatecsMessageType.TerminalResponse -> {
                                    handleTerminalInfoPacket(it)
                                }
                                DatecsMessageType.WebRequest -> {
                                    handleWebRequest(it)
                                }
                                else -> {
                                    listener?.onBluetoothMessage(it)
                                }
                            }
                        }
                    }
                }
                // The power status arrives as text. "1" means the reader is powered, so after 2 s
                // the receive channel is subscribed and power notifications are turned off. "0"
                // triggers the connect write, which is expected to produce a later "1". Any other
                // value is ignored.
                characteristic?.uuid == DATECS_POWER_CHARACTERISTIC -> {
                    val terminalStatus = characteristic?.value?.decodeToString()
                    if (terminalStatus == "1") {
                        OnoSDK.timerFactory().startTimer(WAIT_POWER_UP) {
                            initialiseReceiveChannel(gatt, DATECS_RECEIVE_CHARACTERISTIC)
                        }
                        closeReceiveChannel(gatt, DATECS_POWER_CHARACTERISTIC)
                    } else if (terminalStatus == "0") {
                        isPoweringUp = true
                        // write connect
                        "Neo-${terminal?.serialNumber}".toByteArray()
                            .let { writeData(it, DATECS_CONNECT_CHARACTERISTIC) }
                    }
                }
            }
        }

        /**
         * GATT_INSUFFICIENT_AUTHENTICATION means the system pairing prompt is pending, and nothing
         * is done. Success on the power descriptor does nothing further, since the next step comes
         * from a power notification.
         */
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            Logger.d(TAG, "onDescriptorWrite: ${descriptor?.characteristic?.uuid}")
            if (descriptor != null) {
                when (status) {
                    BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> {
                        Logger.d(TAG, "onDescriptorWrite: GATT_INSUFFICIENT_AUTHENTICATION: awaiting android system pairing")
                    }
                    BluetoothGatt.GATT_SUCCESS -> {
                        // Only the receive channel subscription starts the exchange of messages.
                        // The queue is reset first so that no partial data from earlier is mixed
                        // in.
                        if (descriptor.characteristic.uuid == DATECS_RECEIVE_CHARACTERISTIC) {
                                resetMessageQueue()
                                composeAndSendMessage(DatecsMessageType.TerminalRequest, "$DATECS_BT_API_VERSION")
                        }
                    }
                }
            }
        }
    }
}
