/*
 * Connects a React Native app to a native card-payment SDK. JavaScript calls the @ReactMethod
 * entry points to configure, pair a terminal, charge, print and look up results, and the module
 * answers through device events such as "transactionComplete", "terminalUpdated" and
 * "sendReceipt". As the SDK's receipt delegate, it forwards SMS, email and non-device print
 * receipts to JavaScript and keeps one progress callback per receipt type until receiptProgress
 * reports a final state. Printer configuration lives in one persisted store, refreshed from the
 * launching intent, from new intents and from printer-settings results. printReceipt reads
 * merchantInfo, which only charge and print assign.
 */
package com.melvavik.reactmodules

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.OnoSDKBluetooth
import com.melvavik.ono.common.bluetooth.listeners.BluetoothListener
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.terminal.TerminalListener
import com.melvavik.ono.common.modules.transaction.TransactionListener
import com.melvavik.payment_ui_sdk.InternalYocoSDK
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.YocoStaff
import com.melvavik.payment_ui_sdk.data.delegates.ReceiptDelegate
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.ReceiptState
import com.melvavik.payment_ui_sdk.data.enums.SDKEnvironment
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.data.params.MerchantInfo
import com.melvavik.payment_ui_sdk.data.params.PaymentParameters
import com.melvavik.payment_ui_sdk.data.params.PrintParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.params.TippingConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.printing.extensions.toArray
import com.melvavik.printing.extensions.toMap
import com.melvavik.printing.extensions.toWritableMap
import com.melvavik.sdk.payments.YocoPaymentSDK
import com.melvavik.sdk.permissions.SDKPermissionHandler
import java.util.UUID
import za.co.melvavik.util.PersistedPrinterConfig

/**
 * Registers itself for activity results, new intents and host lifecycle callbacks. It holds the
 * POS terminal, transaction and bluetooth listeners that setPOSListeners puts back on the SDK.
 */
class PaymentsSDK(
    val reactContext: ReactApplicationContext,
    private val posTransactionListener: TransactionListener,
    private val posTerminalListener: TerminalListener,
    private val posBluetoothListener: BluetoothListener
) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener,
    LifecycleEventListener,
    ReceiptDelegate {
    val TAG = "Register> PaymentsSDK>"

    private val sdkPermissionsHandler = SDKPermissionHandler()
    /**
     * True from the first onHostResume until onHostDestroy, so the launching intent's printer
     * configuration is read once per activity life.
     */
    private var activityCreated:Boolean = false
    /**
     * Built by charge and print from the caller's business name, address and phone; printReceipt
     * dereferences it with !!.
     */
    var merchantInfo: MerchantInfo? = null
    /**
     * Starts empty. configure replaces it, enablePrinting adds or removes PRINT, and
     * supportedReceiptTypes hands it to the SDK.
     */
    private var receiptTypes = listOf<SupportedReceiptType>()

    init {
        reactContext.addActivityEventListener(this)
        reactContext.addLifecycleEventListener(this)
    }

    override fun getName(): String {
        return PaymentsSDK::class.java.simpleName
    }

    override fun onHostResume() {
        Logger.d(TAG, "onHostResume")
        // Later resumes skip this, so they don't re-apply the launch intent over configuration
        // that onNewIntent or a settings result stored since.
        if(!activityCreated) {
            printerConfig.set(currentActivity?.intent)
        }
        activityCreated = true
    }
    override fun onHostPause() {

    }
    override fun onHostDestroy() {
       activityCreated = false
    }

    /**
     * Called after a transaction completes and for activity results with request codes 101 and
     * 104. updateAllListenersWithCurrentState pushes the current state to the listeners that were
     * just set.
     */
    fun setPOSListeners(){
        OnoSDK.setTerminalListener(posTerminalListener)
        OnoSDK.setTransactionListener(posTransactionListener)
        OnoSDKBluetooth.setListener(posBluetoothListener)
        OnoSDK.updateAllListenersWithCurrentState()
    }

    /**
     * With both keys present, PRINT is added when the manufacturer and the model each appear in
     * their list, and removed otherwise. The lists are checked separately, so NEXGO with NEO
     * qualifies, and so does DATECS with N86. Without those keys the SDK is asked for printer
     * availability instead.
     */
    fun enablePrinting(terminal: Map<String, Any?>) {
        if (terminal.containsKey("manufacturer") && terminal.containsKey("model")) {
            val manufacturer = terminal["manufacturer"]
            val model = terminal["model"]
            if (listOf("DATECS", "NEXGO").contains(manufacturer) &&
                listOf("NEO", "N86").contains(model)
            ) {
                // Keeps PRINT from appearing twice when several pairing completions report a
                // printing terminal.
                if (!receiptTypes.contains(SupportedReceiptType.PRINT)) {
                    receiptTypes = receiptTypes + SupportedReceiptType.PRINT
                }
            } else {
                receiptTypes = receiptTypes.filter { it != SupportedReceiptType.PRINT }
            }
        } else {
            // The answer arrives in a callback. Only available == true adds PRINT; false, null or
            // an error leaves the list as it is, and this branch never removes PRINT.
            InternalYocoSDK.isPrinterAvailable { available, error ->
                if (available == true) {
                    if (!receiptTypes.contains(SupportedReceiptType.PRINT)) {
                        receiptTypes = receiptTypes + SupportedReceiptType.PRINT
                    }
                }
            }
        }
    }

    /**
     * Delivers the event to JavaScript through DeviceEventEmitter; callers pass maps converted
     * with toWritableMap.
     */
    fun emitReactNativeEvent(eventName: String, params: Any?) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    @ReactMethod
    fun configure(token: String, merchantID: String, receiptTypes: ReadableArray, environment: String?){
        Logger.d(TAG, "configure")
        // Entries that aren't strings, or whose names are missing from receiptTypeByName, map to
        // null and are dropped. For example, ["sms", "fax", "print"] becomes [SMS, PRINT].
        this.receiptTypes = receiptTypes.toArray().map{receiptTypeByName[it as? String]}.filterNotNull()
        if ("app" == "flagshipPrint" && !this.receiptTypes.contains(SupportedReceiptType.PRINT)) {
            this.receiptTypes = this.receiptTypes.toMutableList().apply { add(SupportedReceiptType.PRINT) }
        }
        InternalYocoSDK.configure(reactContext.applicationContext, token, merchantID, guessEnvironment(environment), true)
    }

    /**
     * Any exception from the SDK resolves the promise with false instead of rejecting it, so
     * JavaScript always receives a boolean.
     */
    @ReactMethod
    fun passSavedTerminalInfo(address: String, manufacturer: String, model: String, promise: Promise) {
        try {
            InternalYocoSDK.passSavedTerminalInfo(address,manufacturer,model)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    /**
     * All work runs on the UI thread, and only after the permission request succeeds. The promise
     * settles when the SDK accepts or refuses the request. The payment outcome arrives later as a
     * "transactionComplete" event.
     */
    @ReactMethod
    fun charge(amountInCents: Int, currency: String, transactionID: String, paymentType: String, askForTip: Boolean, tipAmountInCents: Int, callbackID: String, note: String, name: String, userUUID: String, userAuthentication: String, staffNumber: String, billUUID: String, businessName: String, businessAddress: String,  phoneNumber: String, promise: Promise) {
        Logger.d(TAG, "charge> Attempting transaction with $transactionID")
        currentActivity?.let { activity ->
            currentActivity?.runOnUiThread {
                // The first lambda runs when permissions are granted. permissionFailedCallback
                // emits "transactionFailed" and rejects with "-101".
                sdkPermissionsHandler.requestPermissions(4113, activity, {
                    merchantInfo = MerchantInfo(
                        merchantId = "",
                        merchantName = businessName,
                        phone = phoneNumber,
                        address = businessAddress,
                    )

                    receiptProgressCallbacks = mutableMapOf()  // clear any leftover callbacks from prior transactions

                    // Sent as the charge's userInfo; it carries the SDK's enabled features and the
                    // caller's callbackID.
                    val extras : MutableMap<String, Any> = mutableMapOf("features" to YocoPaymentSDK.getInstance().enabledFeatures(), "callbackID" to callbackID)

                    try {
                        Logger.d(TAG, "charge> Starting transaction with $transactionID")
                        // Unknown names fall back to defaults: a paymentType of "voucher" charges
                        // as CARD, and a currency of "USD" charges in ZAR.
                        InternalYocoSDK.charge(
                            context = activity,
                            amountInCents = amountInCents.toLong(),
                            paymentType = paymentTypeByName[paymentType] ?: PaymentType.CARD,
                            currency = currencyByISO4217[currency] ?: SupportedCurrency.ZAR,
                            tippingConfig = if (askForTip) {
                                // askForTip takes priority over tipAmountInCents. With askForTip
                                // false and a tip of 500, the tip is included in the amount; a tip
                                // of 0 means no tip is asked for.
                                TippingConfig.ASK_FOR_TIP_ON_CARD_MACHINE
                            } else if (tipAmountInCents > 0) {
                                TippingConfig.INCLUDE_TIP_IN_AMOUNT(tipAmountInCents)
                            } else {
                                TippingConfig.DO_NOT_ASK_FOR_TIP
                            },

                            printerConfig = printerConfig.get(),
                            params = PaymentParameters(
                                receiptDelegate = this,
                                userInfo = extras,
                                staffMember = YocoStaff(
                                    name = name,
                                    staffNumber = staffNumber,
                                    userUUID = userUUID,
                                    userAuthentication = userAuthentication
                                ),
                                billId = billUUID,
                                note = note,
                                pairingCompletion = { terminal ->
                                    emitReactNativeEvent("terminalUpdated", terminal.toWritableMap())
                                    enablePrinting(terminal)
                                },
                                transactionCompleteNotifier = { result, paymentResult ->
                                    setPOSListeners()
                                    emitReactNativeEvent("transactionComplete", mapOf("paymentResult" to paymentResultToMap(paymentResult, result)).toWritableMap())
                                }
                            ),
                            clientTransactionId = transactionID
                        )
                        // Resolves as soon as charge returns. pairingCompletion and
                        // transactionCompleteNotifier report pairing and the payment result later
                        // through events.
                        promise.resolve(true)
                    } catch (e: IllegalArgumentException) {
                        // Only IllegalArgumentException is turned into an event and a rejection;
                        // other exceptions are not caught here.
                        emitReactNativeEvent("transactionFailed", mapOf("message" to e.message).toWritableMap())
                        promise.reject("-101", e.message)
                    }
                }, permissionFailedCallback = {
                    emitReactNativeEvent("transactionFailed", mapOf("message" to "Permissions failed").toWritableMap())
                    promise.reject("-101", "Permissions failed")
                })
            }
        }
    }


    /**
     * Prints a receipt for an existing transaction. A blank transactionId rejects with "-101".
     * Otherwise the promise resolves right after YocoSDK.print is called with no result callback,
     * so it does not reflect whether printing worked. Both paths replace merchantInfo, which
     * printReceipt later reads.
     */
    @ReactMethod
    fun print(transactionId: String, paymentType: String, businessName: String, businessAddress: String, phoneNumber: String, promise: Promise){
        currentActivity?.let { activity ->
            currentActivity?.runOnUiThread {
                if(transactionId.isNotBlank()) {
                    merchantInfo = MerchantInfo(
                        merchantId = "",
                        merchantName = businessName,
                        phone = phoneNumber,
                        address = businessAddress,
                    )
                    // autoPrint is only logged here; the whole config goes into PrintParameters
                    // below.
                    val autoPrint = printerConfig.get()?.autoPrint
                    Logger.d(TAG, "print> autoprint: $autoPrint")
                    // Only the exact string "refund" selects REFUND; every other value prints as
                    // GOODS.
                    val transactionType =
                        if (paymentType == "refund") {
                            TransactionType.REFUND
                        } else {
                            TransactionType.GOODS
                        }
                    val parameters =
                        PrintParameters(
                            printRequestId = UUID.randomUUID()
                                .toString(),
                            clientTransactionId = transactionId,
                            printerConfig = printerConfig.get(),
                            merchantInfo = merchantInfo!!,
                            transactionType = transactionType,
                            signature = null,
                            metadata = null,
                        )

                    YocoSDK.print(
                        activity,
                        parameters,
                        null
                    )
                    promise.resolve(true)

                } else {
                    promise.reject("-101", "Missing clientTransactionId")
                }
            }
        }
    }


    /**
     * Follows the same permission flow as charge. The promise resolves once pairTerminal is
     * called, not when pairing finishes. A refusal emits "pairFailed" and rejects with "-101".
     */
    @ReactMethod
    fun pairTerminal(promise: Promise){
        currentActivity?.let { activity ->
            currentActivity?.runOnUiThread {
                sdkPermissionsHandler.requestPermissions(4369, activity, {
                    val extras : MutableMap<String, Any> = mutableMapOf("features" to YocoPaymentSDK.getInstance().enabledFeatures())
                    InternalYocoSDK.pairTerminal(activity, null, extras)
                    promise.resolve(true)
                }, permissionFailedCallback = {
                    emitReactNativeEvent("pairFailed", mapOf("message" to "Permissions failed").toWritableMap())
                    promise.reject("-101", "Permissions failed")
                })
            }
        }
    }

    /**
     * Returns no promise and answers only by event. A found result emits "transactionComplete".
     * Otherwise "transactionNotFound" carries the id and the SDK's error. Nothing runs when there
     * is no current activity.
     */
    @ReactMethod
    fun lookupTransactionResult(clientTransactionId: String) {
        currentActivity?.runOnUiThread {

            InternalYocoSDK.getPaymentResult(clientTransactionId) { result, paymentResult, error ->
                if (paymentResult!=null) {
                    emitReactNativeEvent("transactionComplete", mapOf("paymentResult" to paymentResultToMap(paymentResult, result)).toWritableMap())
                } else {
                    emitReactNativeEvent("transactionNotFound",mapOf("clientTransactionId" to clientTransactionId, "message" to error).toWritableMap())
                }
            }
        }
    }

    /**
     * Holds one callback per receipt type. sendReceiptEvent fills it, receiptProgress calls it, a
     * final state removes it, and each charge replaces the whole map. A second request for the
     * same type overwrites the earlier callback.
     */
    private var receiptProgressCallbacks = mutableMapOf<SupportedReceiptType, (ReceiptState) -> Unit>()

    /**
     * Reads the "type" key of JavaScript's state map. A missing or unknown type yields null, which
     * receiptProgress ignores. An "error" state without a message becomes "Unspecified error".
     */
    private fun receiptStateFromMap(state: Map<String, Any?>) = when (state["type"] as String?) {

        "incomplete" -> ReceiptState.Initial()
        "inProgress" -> ReceiptState.InProgress(state["message"] as String?)
        "complete" -> ReceiptState.Complete(state["message"] as String?)
        "error" -> ReceiptState.Error(state["message"] as String? ?: "Unspecified error")

        else -> null
    }

    /**
     * The keys equal receiptType.name.lowercase(), which sendReceiptEvent emits, so JavaScript can
     * send the same name back to receiptProgress.
     */
    private val receiptTypeByName = mapOf(
        "sms" to SupportedReceiptType.SMS,
        "email" to SupportedReceiptType.EMAIL,
        "print" to SupportedReceiptType.PRINT,
    )


    /**
     * An unknown type name, a type with no pending callback, or an unreadable state is silently
     * ignored. For example, "inProgress" keeps the callback for later updates, and "complete" or
     * "error" removes it.
     */
    @ReactMethod
    fun receiptProgress(receiptTypeName: String, state: ReadableMap) {
        val receiptType = receiptTypeByName[receiptTypeName] ?: return
        val callback = receiptProgressCallbacks[receiptType] ?: return

        val receiptState = receiptStateFromMap(state.toMap()) ?: return

        // The callback runs on the UI thread. Removal below happens straight away on the calling
        // thread, even when there is no activity to run the callback.
        currentActivity?.runOnUiThread {
            callback(receiptState)
        }
        if (receiptState !is ReceiptState.Initial && receiptState !is ReceiptState.InProgress) {
            // A final state ends this receipt flow, so its callback is dropped.
            receiptProgressCallbacks.remove(receiptType)
        }
    }

    /**
     * These names are what JavaScript sees as "result". paymentResultToMap reports any code not
     * listed here as "failure".
     */
    private val resultNameByCode = mapOf(
        1 to "success",
        2 to "inProgress",
        3 to "failure",
        4 to "cancelled",
        5 to "permissionDenied",
        6 to "noConnectivity",
        7 to "invalidToken",
        8 to "bluetoothDisabled",
    )

    /**
     * Code 4 gives "cancelled", while 9 or null gives "failure". The paymentType is lowercased, so
     * CARD becomes "card", and the currency name such as "ZAR" is the same key that
     * paymentTypeByName and currencyByISO4217 accept.
     */
    fun paymentResultToMap(paymentResult: PaymentResult, resultCode: Int?): Map<String, Any?> {
        return mapOf(
            "result" to (resultNameByCode[resultCode] ?: "failure"),
            "amountInCents" to paymentResult.amountInCents,
            "tipInCents" to paymentResult.tipInCents,
            "finalAmountInCents" to paymentResult.finalAmountInCents,
            "currency" to paymentResult.currency.name,
            "paymentType" to paymentResult.paymentType.name.lowercase(),
            "transactionID" to paymentResult.clientTransactionId,
            "userInfo" to paymentResult.userInfo
        )
    }

    /**
     * Builds the "terminalUpdated" payload from intent extras. A missing string becomes null, and
     * a missing "connected" becomes false.
     */
    private fun pairingResultToMap(intent: Intent): Map<String, Any?> {
        return mapOf(
            "address" to intent.getStringExtra("address"),
            "serialNumber" to intent.getStringExtra("serialNumber"),
            "manufacturer" to intent.getStringExtra("manufacturer"),
            "model" to intent.getStringExtra("model"),
            "connectionError" to intent.getStringExtra("connectionError"),
            "connected" to intent.getBooleanExtra("connected",false),
            )
    }

    @Suppress("unused")
    @ReactMethod
    fun clearApplicationData() {
        // The nullable cast makes the whole call a no-op when there is no active context.
        with(reactApplicationContextIfActiveOrWarn?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?) {
            this?.clearApplicationUserData() // Note: it has a return value!
        }
    }

    /**
     * The progress callback is stored before the event is emitted, so a receiptProgress reply
     * already finds it. body is added last, so its keys win; SMS and email add "destination".
     */
    private fun sendReceiptEvent(receiptType: SupportedReceiptType, paymentResult: PaymentResult, body: Map<String, Any> = mapOf(), progress: ((ReceiptState) -> Unit)) {
        receiptProgressCallbacks[receiptType] = progress
        val name = receiptType.name.lowercase()
        // 2 is the "inProgress" result code
        emitReactNativeEvent("sendReceipt", (mapOf("type" to name, "paymentResult" to paymentResultToMap(paymentResult, 2)) + body).toWritableMap())
    }

    /**
     * Reports the list that configure and enablePrinting maintain.
     */
    override fun supportedReceiptTypes() = receiptTypes

    override fun sendSMSReceipt(
        context: Context,
        phoneNumber: String,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit
    ) {
        sendReceiptEvent(SupportedReceiptType.SMS, paymentResult, mapOf("destination" to phoneNumber), progress)
    }

    /**
     * Only a true CLEAR_CACHES boolean extra clears data; a null intent or a missing extra counts
     * as false.
     */
    fun clearCaches(data:Intent?){
        val deleteCaches = data?.getBooleanExtra(CLEAR_CACHES, false) ?: false
        if(deleteCaches == true){
            clearApplicationData()
        }
    }

    override fun sendEmailReceipt(
        context: Context,
        address: String,
        paymentResult: PaymentResult,
        progress: (ReceiptState) -> Unit
    ) {
        sendReceiptEvent(SupportedReceiptType.EMAIL, paymentResult, mapOf("destination" to address), progress)
    }


    // Printer configuration;
    val CLEAR_CACHES = "CLEAR_CACHES"
    /**
     * One lazily created store serves resume, new intents, charge, print and settings results, so
     * they all see the same configuration.
     */
    private val printerConfig by lazy { PersistedPrinterConfig(reactContext) }
    /**
     * Used when the stored config has no settingsRequestCode.
     */
    val PRINTER_SETTINGS_REQUEST_CODE = 1999

    /**
     * A null intent answers false; otherwise the answer is true only when equalIntents says the
     * intent differs from the stored one.
     */
    override fun shouldUpdatePrinterConfig(data: Intent?): Boolean? {
        if(data == null){
            return false
        }else{
            return !printerConfig.equalIntents(data)
        }
    }

    /**
     * Stores the intent and returns the configuration read back from the store.
     */
    override fun updatePrinterConfig(data: Intent?): PrinterConfig? {
        printerConfig.set(data)
        return printerConfig.get()
    }

    /**
     * Starts the settings activity for a result under the config's request code, or under
     * PRINTER_SETTINGS_REQUEST_CODE when there is none. A missing activity for the action is
     * swallowed.
     */
    override fun openPrinterSettings(action: String, ctx: Context?) {
        Logger.d(TAG, "openPrinterSettings")
        try {
            val intent = Intent()
            intent.action = action
            (ctx as Activity).startActivityForResult(
                intent,
                printerConfig.get().settingsRequestCode ?: PRINTER_SETTINGS_REQUEST_CODE
            )
        } catch (e: ActivityNotFoundException) {

        }
    }
    /**
     * With printOnDevice the receipt prints locally: InProgress is reported first, and Complete or
     * Error follows once the SDK answers. A null print result reports nothing more. Without
     * printOnDevice the job goes to JavaScript as a "sendReceipt" event of type "print".
     */
    override fun printReceipt(printOnDevice: Boolean, message: String?, paymentResult: PaymentResult, progress: (ReceiptState) -> Unit) {
        if (printOnDevice) {
            currentActivity?.let { activity ->
                activity.runOnUiThread {
                    progress(ReceiptState.InProgress("Printing..."))
                    val parameters =
                        PrintParameters(
                            printRequestId = UUID.randomUUID()
                                .toString(),
                            clientTransactionId = paymentResult.clientTransactionId,
                            printerConfig = printerConfig.get(),
                            merchantInfo = merchantInfo!!,
                            transactionType = TransactionType.GOODS,
                            signature = null,
                            metadata = null,
                        )

                    YocoSDK.printReceipt(activity, parameters, paymentResult.receiptInfo!!) { result ->
                        result?.let { printResult ->
                            val handler = Handler()
                            // The final state reaches progress 1000 ms after the print result
                            // arrives.
                            handler.postDelayed(
                                {
                                    if (printResult.completed) {
                                        progress(ReceiptState.Complete("Receipt Printed"))
                                    } else {
                                        progress(ReceiptState.Error(printResult.errorMessage ?: "Print failed"))
                                    }
                                },
                                1000L
                            )

                        }
                    }
                }
            }
        } else {
            sendReceiptEvent(SupportedReceiptType.PRINT, paymentResult, progress = progress)
        }
    }

    /**
     * Keys match the lowercased PaymentType names that paymentResultToMap emits, so a payment type
     * can travel from native code to JavaScript and back.
     */
    val paymentTypeByName = mapOf(
        "card" to PaymentType.CARD,
        "cash" to PaymentType.CASH,
        "qr" to PaymentType.QR
    )

    /**
     * Only these two codes are recognised; charge treats any other code as ZAR.
     */
    val currencyByISO4217 = mapOf(
        "ZAR" to SupportedCurrency.ZAR,
        "MUR" to SupportedCurrency.MUR
    )

    private fun guessEnvironment(name: String?): SDKEnvironment? = null

    //* Handle events from the native application
    override fun onNewIntent(intent: Intent?) {
        // Each new intent is written to the printer configuration store.
        Logger.d(TAG, "onNewIntent")
        printerConfig.set(intent)
    }
    /**
     * The fixed request codes are checked first, so a settingsRequestCode equal to 101, 104 or 105
     * would never reach the printer branch. For 101, resultCode becomes the "result" name; for
     * example, 4 is reported as "cancelled".
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 101) {
            setPOSListeners()
            // A missing TX_RESULT extra gives null, and then no "transactionDismissed" event is
            // sent.
            val result = data?.getSerializableExtra("TX_RESULT") as PaymentResult?
            if(result != null){
                emitReactNativeEvent("transactionDismissed", mapOf("paymentResult" to paymentResultToMap(result, resultCode)).toWritableMap())
            }

        }else if(requestCode == 104) {
            setPOSListeners()
            if(data != null){
               emitReactNativeEvent("terminalUpdated", pairingResultToMap(data).toWritableMap())
            }
        }else if(requestCode == 105) {

        }else if(requestCode == printerConfig.get().settingsRequestCode) {
            Logger.d(TAG, "onActivityResult> PRINTER_SETTINGS_REQUEST_CODE")
            printerConfig.set(data)
        }
    }
}
