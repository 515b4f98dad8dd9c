package com.melvavik.payment_ui_sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.modules.transaction.ChargeResult
import com.melvavik.ono.common.modules.transaction.enums.TransactionType as OnoTransactionType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.data.delegates.LocationDelegate
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.data.enums.SDKEnvironment
import com.melvavik.payment_ui_sdk.data.enums.SupportedCurrency
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.data.params.Location
import com.melvavik.payment_ui_sdk.data.params.PaymentParameters
import com.melvavik.payment_ui_sdk.data.params.PrintParameters
import com.melvavik.payment_ui_sdk.data.params.PrinterConfig
import com.melvavik.payment_ui_sdk.data.params.RefundParameters
import com.melvavik.payment_ui_sdk.data.params.TippingConfig
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.payment_ui_sdk.data.result.PrintResult
import com.melvavik.payment_ui_sdk.data.result.ReceiptInfo
import com.melvavik.payment_ui_sdk.extensions.observeOnce
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionConverter
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.payment_ui_sdk.screens.core.ViewReceiptActivity
import com.melvavik.shared.data.api.receipt.SendReceiptRequest
import com.melvavik.shared.data.api.transaction.SendReceiptResponse
import com.melvavik.shared.data.enums.Environment
import com.melvavik.shared.data.params.InitialiseParams
import com.melvavik.shared.data.params.PrintParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.data_ono.util.OnoLoggerTree
import com.melvavik.shared.domain.printing.CheckPrinterStatusUseCase
import com.melvavik.shared.domain.printing.StartPrintingListenerUseCase
import com.melvavik.shared.domain.printing.StartPrintingUseCase
import com.melvavik.shared.domain.transaction.FetchHtmlReceiptUseCase
import com.melvavik.shared.domain.transaction.SendReceiptUseCase
import com.melvavik.payment_ui_sdk.di.appModule
import com.melvavik.payment_ui_sdk.di.presentationModule
import com.melvavik.shared.di.networkModule
import com.melvavik.shared.di.preferencesModule
import com.melvavik.shared.di.repositoriesModule
import com.melvavik.shared.di.useCaseModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.logger.AndroidLogger
import org.koin.core.context.startKoin
import org.koin.core.error.KoinAppAlreadyStartedException
import timber.log.Timber

object YocoSDK {
    /**
     * This is assigned in initKoin. Most public calls read it, so initialise has to run before
     * them.
     */
    internal lateinit var koinService: YocoSDKKoinService
    private var onoSDKSetupComplete = false

    /***
     * The location object that is used in the transaction process.
     */
    internal var location = Location(0.0, 0.0, 0.0)

    /**
     * This is the environment that is used in the Yoco SDK.
     * We currently only support production.
     */
    var sdkEnvironment: SDKEnvironment = SDKEnvironment.PRODUCTION
        internal set

    /**
     * The unique transaction ID.
     * This is set by a call to [YocoSDK.print].
     */
    internal var transactionId: String? = null

    /**
     * The client transaction ID.
     * This will be the same as the client ID that is specified during the [doCharge] call.
     */
    internal var clientTransactionId: String? = null

    /**
     * The user information for the transaction.
     * This is passed into the [doCharge] call with [PaymentParameters.userInfo]
     * or into the [pairTerminal] call.
     */
    private var userInfo: Map<String, Any?>? = null

    /***
     * The amount that needs to be charged.
     * This is passed into the [doCharge] call.
     * This is an amount in cents. For example R50.88 will be 5088.
     */
    internal var amountInCents: Long? = null
        private set

    /**
     * The tipping configuration.
     * This is passed into the [doCharge] call.
     */
    internal var tippingConfig: TippingConfig = TippingConfig.DO_NOT_ASK_FOR_TIP
        private set

    /**
     * The type of transaction that is being run.
     * This is set internally by the SDK; charges use [TransactionType.GOODS].
     */
    internal var transactionType: TransactionType = TransactionType.GOODS

    /**
     * The payment type for the transaction.
     * This is passed into the [doCharge] call.
     */
    internal var paymentType: PaymentType = PaymentType.CARD
        private set

    /**
     * The currency type for the transaction.
     * This is passed into the [doCharge] call.
     */
    internal var currency: SupportedCurrency = SupportedCurrency.ZAR
        private set

    /**
     * The payment parameters for the transaction.
     * This is passed into the [doCharge] call.
     */
    internal var paymentParams: PaymentParameters? = null
        private set

    /**
     * The refund parameters for the transaction.
     * This is always null, refunds are disabled.
     */
    // Disable refunds
    internal var refundParams: RefundParameters?
        get() = null
        /**
         * The setter discards every value and the getter always returns null, so assigning
         * refundParams has no effect.
         */
        private set(value) {}

    /**
     * The print parameters for the transaction.
     * This is passed into the [print] call or any of its related methods.
     */
    internal var printParams: PrintParameters? = null
        private set

    /**
     * The printer configuration for the terminal.
     * This is passed into the [doCharge] or [print] call.
     */
    internal var printerConfig: MutableLiveData<PrinterConfig>? = null
        private set

    /**
     * The payment result from the payment flow. It is filled from this object's state when the
     * flow first reads it, which is where the flow has its result (completion, error, cancel), and
     * emptied by clearParameters.
     */
    val paymentResult: PaymentResult
        get() = paymentResultValue ?: getPaymentResult().also { paymentResultValue = it }

    /**
     * The filled payment result, null until the flow has one.
     */
    internal var paymentResultValue: PaymentResult? = null
        private set

    /**
     * The receipt info containing all the details required by the terminal to print a receipt.
     */
    internal var receiptInfo: ReceiptInfo? = null

    /**
     * The receipt data that is shown by [viewReceipt].
     */
    internal var receiptData: String? = null
        private set

    /**
     * The signature that is used when printing a receipt.
     */
    internal var signature: Bitmap? = null

    /**
     * The location delegate that is fetching updates for the location data.
     * It is created by [startLocationUpdates].
     */
    lateinit var locationDelegate: LocationDelegate

    /**
     * The device type.
     */
    val deviceType: String get() = Build.MODEL

    /**
     * Internal function to clear all values in the YocoSDK object.
     */
    internal fun clearParameters() {
        // Resetting clientTransactionId is what releases doCharge's in-progress guard.
        // paymentType, currency, userInfo, receiptData and location are not reset here and keep
        // their last values until overwritten.
        clientTransactionId = null
        transactionId = null
        amountInCents = null
        tippingConfig = TippingConfig.DO_NOT_ASK_FOR_TIP
        transactionType = TransactionType.GOODS
        paymentParams = null
        refundParams = null
        printParams = null
        printerConfig = null
        paymentResultValue = null
        receiptInfo = null
        signature = null
    }

    /***
     * Starts a payment flow.
     * @param context Used for getting context/application resources.
     * @param amountInCents amount that must be charged. This is in cents. R21.50 will be written as 2150.
     * @param paymentType the type of charge that is required for the specific transaction.
     * @param currency the currency of the charge.
     * @param tippingConfig the tipping configration for the terminal.
     * @param printerConfig the printing configuration for the terminal.
     * @param params Optional parameters that can be included.
     * @param result This callback should be used if the SDK is called from a fragment (experimental) and need to return a result in your Fragment or activity
     * @param clientTransactionId provide a transaction identifier from your system.
     * @return a client transaction ID. It can also be passed in from your system
     */
    internal fun doCharge(
        context: Context,
        amountInCents: Long,
        paymentType: PaymentType,
        currency: SupportedCurrency,
        tippingConfig: TippingConfig,
        printerConfig: PrinterConfig?,
        params: PaymentParameters?,
        result: ActivityResultLauncher<Intent>?,
        clientTransactionId: String
    ): String {
        Timber.tag("YocoSDK> 1.13.16>").i("Starting [${paymentType.name}] charge flow [${amountInCents}] with clientTranasctionId [$clientTransactionId]")

        // When params has no location, the last known location is written into it, and that
        // mutates the caller's object. When params is null, nothing is copied.
        if (params?.location == null) {
            params?.location = location
        } else {
            Timber.tag("YocoSDK> 1.13.16>").i("Location not set yet")
        }

        // A non-blank clientTransactionId left by an earlier charge blocks a new one until
        // clearParameters runs. The check comes before any field is written, so a rejected call
        // leaves the earlier transaction's state as it was.
        if (!this.clientTransactionId.isNullOrBlank()) {
            throw IllegalArgumentException("There is already a transaction in progress")
        }

        // Zero and negative amounts are rejected, so the smallest charge is 1 cent. R21.50 is
        // passed as 2150.
        if (amountInCents <= 0) {
            throw IllegalArgumentException("Amount provided needs to be a positive number")
        }

        // The intents carry no extras, so everything the payment screen needs is held on this
        // object and has to be assigned before the activity is launched.
        try {
            this.amountInCents = amountInCents
            this.tippingConfig = tippingConfig
            // The wrapper is created even when printerConfig is null, so observers see a LiveData
            // whose value is null rather than no LiveData.
            this.printerConfig = MutableLiveData<PrinterConfig>(printerConfig)
            this.paymentType = paymentType
            this.transactionType = TransactionType.GOODS
            this.currency = currency
            this.paymentParams = params
            this.userInfo = params?.userInfo
            this.clientTransactionId = clientTransactionId
            // The caller may be an Activity or a Fragment
            val target: Any = context
            // With a launcher, the result comes back through it. Without one, an Activity gets
            // request code 101 in onActivityResult, and any other Context starts the screen with
            // no result returned.
            if (result != null) {
                val intent = Intent(context, PaymentActivity::class.java)
                intent.data = null
                when (target) {
                    is Activity -> {
                        result.launch(intent)
                    }

                    is Fragment -> {
                        result.launch(intent)
                    }

                    else -> {
                        context.startActivity(intent, null)
                    }
                }
            } else {
                val intent = Intent(context, PaymentActivity::class.java)
                intent.data = null
                when (target) {
                    is Activity -> {
                        // Request code 101 marks the payment flow. Pairing uses 104, printing 105
                        // and receipt viewing 1.
                        target.startActivityForResult(intent, 101, null)
                    }

                    is Fragment -> {
                        target.startActivityForResult(intent, 101, null)
                    }

                    else -> {
                        context.startActivity(intent, null)
                    }
                }
            }

            return clientTransactionId
        } catch (e: ClassNotFoundException) {
            throw IllegalArgumentException(e)
        }
    }

    /***
     * Fetch the html receipt. Returns a html string of the receipt.
     * @param context Used for getting context/application resources.
     * @param transactionId id of the transaction.
     * @param completionHandler callback Success gives back complete html receipt. Failure gives an error related to the issue.
     */
    fun fetchHtmlReceipt(
        context: Context,
        transactionId: String,
        completionHandler: (String?, String?) -> Unit
    ) {
        // The observer is registered before execute, so a result posted during execute is not
        // missed. A null response gives the localized failure message, while a response without a
        // receipt gives (null, null).
        val fetchResult = koinService.getKoin().rootScope.get<FetchHtmlReceiptUseCase>()
        fetchResult.observeResult().observeForever {
            val response = it.data
            if (response != null) {
                completionHandler(response.data?.receipt, null)
            } else {
                completionHandler(
                    null,
                    context.getString(R.string.paymentsSdk_fetch_receipt_failed)
                )
            }
        }
        fetchResult.execute(transactionId)
    }

    /***
     * Gets the payment result for the last payment.
     * @param transactionId id that is a unique identifier for the transaction, can be requested after a successful or failed payment transaction.
     * @param completionHandler callback which fires when the result is available. Success gives a payment result response and failure gives an error message related to the issue.
     */
    fun getPaymentResult(
        transactionId: String,
        completionHandler: (Int?, PaymentResult?, String?) -> Unit
    ) {
        Timber.tag("YocoSDK> 1.13.16>")
            .i("Getting payment result for transaction: [$transactionId]")

        // The lookup use case is one shared instance on koinService, so observers from an earlier
        // call are dropped first and only this call's handler reacts to the new result.
        koinService.lookupLastTransactionUseCase.clearObservers()
        val lastTransactionLiveData =
            koinService.lookupLastTransactionUseCase.observeResult()
        val result = MediatorLiveData<Map<ChargeResult, PaymentResult>>()

        koinService.trackEventUseCase.invoke(
            TrackingHelper.getTrackingRequest(
                TrackingHelper.EventType.LAST_TRANSACTION_LOOKUP,
                TrackingHelper.FlowType.LAST_TRANSACTION,
                null
            )
        )

        if (!result.hasActiveObservers())
            result.addSource(lastTransactionLiveData) { txResult ->
                val res = txResult.result
                val transactionResult = txResult.data
                Timber.tag("YocoSDK> 1.13.16>")
                    .d("Last transaction result received: [$res]")
                // Status codes given to completionHandler are 1 for a completed lookup, 10 for an
                // error or a failed conversion, and 11 for not found. Any other status is ignored
                // and the source stays attached until a terminal one arrives.
                when (res) {
                    is StatusResult.LastTransactionCompleted -> {
                        // Each terminal branch detaches the source and clears observers, so later
                        // emissions from the shared use case do not call this handler a second
                        // time.
                        result.removeSource(lastTransactionLiveData)
                        koinService.lookupLastTransactionUseCase.clearObservers()
                        if (transactionResult != null) {
                            try {
                                Timber.tag("YocoSDK> 1.13.16>")
                                    .d("Last transaction result: [${transactionResult.clientTransactionId} -> ${transactionResult.chargeResult.name}]")
                                completionHandler(
                                    1,
                                    TransactionConverter.paymentResultFromTransactionLookupData(
                                        txResult.data
                                    ),
                                    null
                                )
                            } catch (_: Exception) {
                                completionHandler(10, null, "Transaction ${YocoSDK.transactionId} lookup failure")
                            }
                        } else {
                            completionHandler(10, null, "Transaction ${YocoSDK.transactionId} lookup failure")
                        }
                    }

                    is StatusResult.LastTransactionError -> {
                        result.removeSource(lastTransactionLiveData)
                        koinService.lookupLastTransactionUseCase.clearObservers()
                        if (transactionResult != null) {
                            completionHandler(
                                10,
                                TransactionConverter.paymentResultFromTransactionLookupData(
                                    txResult.data
                                ),
                                transactionResult.errorDetails?.userDescription
                            )
                        } else {
                            completionHandler(10, null, res.transactionError?.userDescription)
                        }
                    }

                    is StatusResult.LastTransactionNotFound -> {
                        result.removeSource(lastTransactionLiveData)
                        koinService.lookupLastTransactionUseCase.clearObservers()
                        completionHandler(11, null, res.transactionError?.userDescription)
                    }

                    else -> {}
                }
            }
        // A MediatorLiveData only observes its sources while it has an active observer, so this
        // empty observer is what makes the addSource callback above run at all.
        if (!result.hasObservers())
            result.observeOnce {
            }

        koinService.lookupLastTransactionUseCase.execute(transactionId)
    }

    /***
     * Prints the receipt for the last payment.
     * @param context Used for getting context/application resources.
     * @param printParameters specify the signature and printer config for a transaction
     * @param recieptInfo specify the receipt info for a transaction.
     * @param completionHandler callback which is called with a successful result or a failure with error message if the print failed. See [PrintResult]
     */
    fun printReceipt(
        context: Context,
        printParameters: PrintParameters,
        recieptInfo: ReceiptInfo,
        completionHandler: (PrintResult) -> Unit
    ) {
        // The signature held from the payment flow replaces any signature on printParameters, even
        // when it is null.
        printParameters.signature = this.signature
        // printParams has to be set before results arrive. The observer below ignores every
        // emission while printParams is null.
        this.printParams = printParameters
        Timber.tag("YocoSDK> 1.13.16>")
            .i("Starting print with: [${printParameters.printRequestId}]")
        // Print Start
        val startPrintingUseCase = koinService.getKoin().rootScope.get<StartPrintingUseCase>()
        val printResult: MediatorLiveData<DataResult<OnoPrintResult>> =
            startPrintingUseCase.observeResult()

        // The printing listener is started before the print request is executed.
        // isPrinterAvailable starts it the same way before checking status.
        val startUseCase = koinService.getKoin().rootScope.get<StartPrintingListenerUseCase>()
        startUseCase.executeNow(Unit)

        koinService.trackEventUseCase.invoke(
            TrackingHelper.getTrackingRequest(
                TrackingHelper.EventType.PRINT_START,
                TrackingHelper.FlowType.PRINTING,
                null
            )
        )
        printResult.observeForever {
            val res = it.result
            val printData = it.data
            Timber.tag("YocoSDK> 1.13.16>").d("Print Status result Received: [$res]")
            Timber.tag("YocoSDK> 1.13.16>").d("Print result: [$printData]")
            // A result that arrives after a success or failure has cleared printParams falls
            // through the let and does nothing.
            val currentPrintParameters = this.printParams
            currentPrintParameters?.let {

                when (res) {
                    is StatusResult.PrintingResult -> {
                        completionHandler(PrintResult(it, true, null))
                        startPrintingUseCase.clearObservers()
                        printResult.removeObserver { }
                        this.printParams = null
                        koinService.trackEventUseCase.invoke(
                            TrackingHelper.getTrackingRequest(
                                TrackingHelper.EventType.PRINT_SUCCEEDED,
                                TrackingHelper.FlowType.PRINTING,
                                null
                            )
                        )
                    }

                    is StatusResult.PrintingError -> {
                        // Printer error strings are matched against the OnoPrinterStatus names.
                        // Anything that does not match gets the generic unknown-error message.
                        val errorMessage =
                            when (res.error) {
                                OnoPrinterStatus.Busy.toString() -> context.getString(R.string.printErrors_print_error_busy)
                                OnoPrinterStatus.NoDevice.toString() -> context.getString(R.string.printErrors_print_error_no_device)
                                OnoPrinterStatus.Faulty.toString() -> context.getString(R.string.printErrors_print_error_faulty)
                                OnoPrinterStatus.OutOfPaper.toString() -> context.getString(R.string.printErrors_print_error_out_of_paper)
                                OnoPrinterStatus.OverHeating.toString() -> context.getString(R.string.printErrors_print_error_overheated)
                                else -> context.getString(R.string.printErrors_print_error_unknown)
                            }
                        completionHandler(
                            PrintResult(
                                it,
                                false,
                                errorMessage
                            )
                        )
                        startPrintingUseCase.clearObservers()
                        printResult.removeObserver { }
                        this.printParams = null
                        koinService.trackEventUseCase.invoke(
                            TrackingHelper.getTrackingRequest(
                                TrackingHelper.EventType.PRINT_FAILED,
                                TrackingHelper.FlowType.PRINTING,
                                null
                            )
                        )
                    }

                    else -> {}
                }
            }
        }
        // Print End

        startPrintingUseCase.execute(
            PrintParams(
                printParameters.printRequestId,
                printParameters.clientTransactionId,
                printParameters.merchantInfo?.toOnoMerchantInfo(),
                recieptInfo.toOnoReceiptInfo(),
                when (printParameters.transactionType) {
                    TransactionType.GOODS -> OnoTransactionType.GOODS
                    TransactionType.REFUND -> OnoTransactionType.REFUND
                },
                printParameters.printerConfig.receiptType.toOnoReceiptType(),
                signature ?: printParameters.signature,
                printParameters.metadata
            )
        )
    }

    /***
     * Send a receipt to the transactions recipient.
     * @param type Type of receipt.
     * @param destination of receipt. This is the intended recipient of the receipt.
     * @param paymentResult payment Result object returned with the transaction represented in the receipt.
     * @param completionHandler a callback which returns the response of the send request.
     */
    fun sendReceipt(
        type: String,
        destination: String,
        paymentResult: PaymentResult,
        completionHandler: (SendReceiptResponse?) -> Unit
    ) {
        val sendReceiptUseCase = koinService.getKoin().rootScope.get<SendReceiptUseCase>()
        val receiptResult: LiveData<DataResult<SendReceiptResponse>> =
            sendReceiptUseCase.observeResult()
        receiptResult.observeForever {
            completionHandler(it.data)
        }
        sendReceiptUseCase.execute(
            SendReceiptRequest(
                type,
                destination,
                paymentResult.transactionId
                    ?: paymentResult.clientTransactionId,
                paymentResult.toMap()
            )
        )
    }

    internal fun startLocationUpdates(context: Context) {
        // Until the first update arrives, location stays at latitude 0, longitude 0, accuracy 0,
        // and that is what doCharge copies into parameters. The delegate this one replaces stops
        // its updates.
        if (::locationDelegate.isInitialized) locationDelegate.stopLocationUpdates()
        locationDelegate = LocationDelegate(context) {
            location = Location(it.latitude, it.longitude, it.accuracy.toDouble())
        }
    }

    /***
     * Starts the terminal pairing flow.
     * @param result This callback should be used if the SDK is called from a fragment (experimental) and need to return a result in your Fragment or activity
     * @param userInfo Any information that your system should be informed about.
     */
    fun pairTerminal(
        context: Context,
        result: ActivityResultLauncher<Intent>?,
        userInfo: Map<String, Any>?
    ) {
        // This value is kept across transactions, because clearParameters does not reset userInfo.
        this.userInfo = userInfo
        // The caller may be an Activity or a Fragment
        val target: Any = context
        if (result != null) {
            val intent = Intent(context, PairingActivity::class.java)
            intent.data = null
            when (target) {
                is Activity -> {
                    result.launch(intent)
                }

                is Fragment -> {
                    result.launch(intent)
                }

                else -> {
                    context.startActivity(intent, null)
                }
            }
        } else {
            val intent = Intent(context, PairingActivity::class.java)
            intent.data = null
            when (target) {
                is Activity -> {
                    // Request code 104 marks the pairing flow in onActivityResult.
                    target.startActivityForResult(intent, 104, null)
                }

                is Fragment -> {
                    target.startActivityForResult(intent, 104, null)
                }

                else -> {
                    context.startActivity(intent, null)
                }
            }
        }
    }

    /***
     * Checks if the printer is available.
     * @param isAvailableCallback Returns a callback which when called gives a boolean based on whether the printer is ready for use.
     */
    fun isPrinterAvailable(isAvailableCallback: ((Boolean, String?) -> Unit)) {

        // Initialize the listener
        val startPrintingListenerUseCase = koinService.getKoin().rootScope.get<StartPrintingListenerUseCase>()
        // The printing listener is started before the status check, in the same way as in
        // printReceipt.
        startPrintingListenerUseCase.executeNow(Unit)

        val checkPrinterStatusUseCase = koinService.getKoin().rootScope.get<CheckPrinterStatusUseCase>()
        val isAvailableWrapper = checkPrinterStatusUseCase.observeResult()

        checkPrinterStatusUseCase.execute(Unit)
        isAvailableWrapper.observeOnce {
            val res = it.result
            val isAvailable = it.data
            Timber.tag("YocoSDK> 1.13.16>").d("isPrinterAvailable - PrinterStatus: $res")
            // Only PrinterAvailable counts as available. Any other status gives false, with
            // the data's string form as the message, which can be "null".
            if (res is StatusResult.PrinterAvailable) {
                // Printer is available
                isAvailableCallback.invoke(true, null)
                return@observeOnce
            } else {
                isAvailableCallback.invoke(false, isAvailable.toString())
            }
        }
    }

    /***
     * Starts the print flow for the transaction in [PrintParameters.clientTransactionId].
     * @param context Used for printing from the correct context/activity.
     * @param params Object which contains a [clientTransactionId] and a [PrinterConfig]
     * @param result If this method is called from a fragment, the launcher is used to return the result into that fragment
     */
    fun print(
        context: Context,
        params: PrintParameters,
        result: ActivityResultLauncher<Intent>?
    ) {
        Timber.tag("YocoSDK> 1.13.16>")
            .i("Starting print flow [${params.clientTransactionId}]")

        // Blank ids such as "" or "  " are rejected. The id is stored as transactionId, so
        // clientTransactionId and doCharge's in-progress guard are left untouched.
        if (params.clientTransactionId.isBlank()) {
            throw IllegalArgumentException("An empty transaction cannot be printed")
        }
        try {
            this.transactionId = params.clientTransactionId
            this.printerConfig = MutableLiveData<PrinterConfig>(params.printerConfig)
            this.printParams = params
            // The caller may be an Activity or a Fragment
            val target: Any = context
            if (result != null) {
                val intent = Intent(context, PrintActivity::class.java)
                intent.data = null
                when (target) {
                    is Activity -> {
                        result.launch(intent)
                    }

                    is Fragment -> {
                        result.launch(intent)
                    }

                    else -> {
                        context.startActivity(intent, null)
                    }
                }
            } else {
                val intent = Intent(context, PrintActivity::class.java)
                intent.data = null
                when (target) {
                    is Activity -> {
                        // Request code 105 marks the print flow in onActivityResult.
                        target.startActivityForResult(intent, 105, null)
                    }

                    is Fragment -> {
                        target.startActivityForResult(intent, 105, null)
                    }

                    else -> {
                        context.startActivity(intent, null)
                    }
                }
            }
        } catch (e: ClassNotFoundException) {
            throw IllegalArgumentException(e)
        }
    }

    /***
     * Shows the given html receipt.
     * @param context Used for starting the receipt screen.
     * @param receiptData The html receipt to show.
     */
    fun viewReceipt(context: Context, receiptData: String) {
        Timber.tag("YocoSDK> 1.13.16>").i("Showing receipt data")
        this.receiptData = receiptData
        val intent = Intent(context, ViewReceiptActivity::class.java)
        // The html is handed over both as the "html_receipt" extra and in receiptData.
        intent.putExtra("html_receipt", receiptData)
        intent.data = null
        // The caller may be an Activity or a Fragment
        val target: Any = context
        when (target) {
            is Activity -> {
                // Unlike the other flows, this one takes no launcher, so a result only comes back
                // to an Activity, with request code 1.
                target.startActivityForResult(intent, 1, null)
            }

            is Fragment -> {
                target.startActivityForResult(intent, 1, null)
            }

            else -> {
                context.startActivity(intent, null)
            }
        }
    }

    /***
     * Builds a print result from the current print parameters.
     */
    internal val printResult: PrintResult get() {
        // printParams must be non-null here, which means after print or printReceipt has set it
        // and before a print result clears it. Otherwise this throws NullPointerException.
        return PrintResult(printParams!!, false, null)
    }

    /***
     * Gets the last payment transaction data.
     * @return The result of the last transaction as [PaymentResult] object.
     */
    internal fun getPaymentResult(): PaymentResult {
        // Missing values fall back to "n/a" for the id, -1 for amounts and 0 for the tip. The
        // final amount prefers the receipt's figure. For example, amountInCents 2150 with no
        // receipt gives tip 0 and final 2150.
        return PaymentResult(
            clientTransactionId ?: "n/a",
            amountInCents ?: -1,
            receiptInfo?.tipInCents ?: 0,
            receiptInfo?.finalAmountInCents ?: amountInCents ?: -1,
            currency,
            paymentType,
            transactionId = transactionId,
            staffMember = paymentParams?.staffMember,
            userInfo = paymentParams?.userInfo,
            receiptInfo = receiptInfo
        )
    }

    /**
     * This is the same as getPaymentResult except that staff member and userInfo are always null.
     */
    internal val refundResult: PaymentResult get() {
        return PaymentResult(
            clientTransactionId ?: "n/a",
            amountInCents ?: -1,
            receiptInfo?.tipInCents ?: 0,
            receiptInfo?.finalAmountInCents ?: amountInCents ?: -1,
            currency,
            paymentType,
            transactionId = transactionId,
            staffMember = null,
            userInfo = null,
            receiptInfo = receiptInfo
        )
    }

    /**
     * Starts Koin for the YocoSDK.
     * @param context This should the application context of where you are hosting this SDK.
     */
    internal fun initKoin(context: Context) {
        try {
            // startKoin throws KoinAppAlreadyStartedException when a global Koin instance already
            // exists. That exception is swallowed below.
            startKoin {
                androidContext(context)
                logger(AndroidLogger())
                modules(listOf(appModule, presentationModule, useCaseModule, repositoriesModule, preferencesModule, networkModule))
            }
            // koinService is assigned after a fresh Koin start and also when Koin was already
            // started.
            koinService = YocoSDKKoinService()
        } catch (_: KoinAppAlreadyStartedException) {
            // Koin is already started
            koinService = YocoSDKKoinService()
        }
    }

    /**
     * This is the initialisation function of YocoSDK.
     * @param context This should the application context of where you are hosting this SDK.
     * @param locale The locale the SDK should use.
     */
    fun initialise(
        context: Context,
        locale: String?,
    ) {
        Timber.tag("YocoSDK> 1.13.16>").i("instantiating Yoco Payment SDK")
        TrackingHelper.setContext(context)
        // The locale-only overload always forces light mode through MODE_NIGHT_NO.
        initialise(
            context,
            AppCompatDelegate.MODE_NIGHT_NO,
            locale
        )
    }

    /**
     * This is the initialisation function of YocoSDK.
     * @param context This should the application context of where you are hosting this SDK.
     * @param mode This is the dark mode value for how the SDK should launch.
     * @param locale The locale the SDK should use.
     */
    fun initialise(
        context: Context,
        mode: Int,
        locale: String?,
    ) {
        Timber.tag("YocoSDK> 1.13.16>").i("instantiating Yoco Payment SDK")
        if (onoSDKSetupComplete) {
            throw IllegalArgumentException("Please do not initialise the YocoSDK more than once, this could lead to unintended behaviour in the future.")
        }

        initKoin(context)
        // Timber.uprootAll removes every tree in the process, including any the host app planted,
        // and with enableLogging false none is planted back, so host-app Timber logging also goes
        // silent after initialise.
        initTimber(enableLogging = false)
        TrackingHelper.setContext(context)

        // setDefaultNightMode is process-wide in AppCompat, so this mode also applies to the host
        // app's own AppCompat activities.
        AppCompatDelegate.setDefaultNightMode(mode)
        // Environment.valueOf looks up the SDKEnvironment constant's name, so every SDKEnvironment
        // name must also exist in Environment, otherwise initialise throws
        // IllegalArgumentException.
        this@YocoSDK.sdkEnvironment = SDKEnvironment.PRODUCTION

        koinService.initialiseOnoSDKUseCase.executeNow(
            InitialiseParams(
                context,
                true,
                locale,
                Environment.valueOf(this@YocoSDK.sdkEnvironment.name)
            )
        )
    }

    internal fun initTimber(enableLogging: Boolean) {
        Timber.uprootAll()
        if (enableLogging) {
            Timber.plant(OnoLoggerTree())
        }
    }
}
