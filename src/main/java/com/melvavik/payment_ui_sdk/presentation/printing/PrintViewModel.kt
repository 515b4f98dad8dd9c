/*
 * Turns results from printing use cases into ViewState streams for a print screen. The init block
 * registers each use case's result LiveData as a MediatorLiveData source: printer status results
 * feed _printerStatus, and both print use cases feed _print through one shared handler. Each
 * handler maps the kind of StatusResult to a SUCCESS, LOADING or ERROR state with a converted
 * binding and, for errors, a PrintErrorType. As a lifecycle observer, ON_CREATE starts the
 * printing listener and ON_DESTROY stops it and detaches observers. startPrintWithLookup builds
 * PrintParams from YocoSDK's global print params and the receipt of the last payment or refund.
 */
package com.melvavik.payment_ui_sdk.presentation.printing

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.viewModelScope

import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.printing.PrintBinding
import com.melvavik.payment_ui_sdk.presentation.binding.printing.PrintBindingConverter
import com.melvavik.payment_ui_sdk.presentation.binding.printing.PrinterStatusBinding
import com.melvavik.payment_ui_sdk.presentation.binding.printing.PrinterStatusBindingConverter
import com.melvavik.payment_ui_sdk.presentation.common.BaseViewModel
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.PrintErrorType
import com.melvavik.shared.data.params.PrintParams
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.domain.printing.CheckPrinterStatusUseCase
import com.melvavik.shared.domain.printing.StartPrintWithLookupUseCase
import com.melvavik.shared.domain.printing.StartPrintingListenerUseCase
import com.melvavik.shared.domain.printing.StartPrintingUseCase
import com.melvavik.shared.domain.printing.StopPrintingListenerUseCase
import com.melvavik.shared.extensions.TAG

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Takes every use case through the constructor, so its collaborators come only from whoever builds
 * it.
 */
internal class PrintViewModel(private val startPrintingListenerUseCase: StartPrintingListenerUseCase,
                              private val stopPrintingListenerUseCase: StopPrintingListenerUseCase,
                              private val checkPrinterStatusUseCase: CheckPrinterStatusUseCase,
                              private val startPrintingUseCase: StartPrintingUseCase,
                              private val startPrintWithLookupUseCase: StartPrintWithLookupUseCase)
    : BaseViewModel(), LifecycleObserver {

    /**
     * Has two sources, so whichever print use case emits last decides the current state.
     */
    private val _print = MediatorLiveData<ViewState<PrintBinding>>()
    private val _printerStatus = MediatorLiveData<ViewState<PrinterStatusBinding>>()
    /**
     * Kept as a field so clearObservers can remove the exact LiveData instance that was passed to
     * addSource.
     */
    private val printerStatusResult: MutableLiveData<DataResult<OnoPrinterStatus>>

    init {
        // Must be assigned before the addSource call that follows, which reads this field.
        this.printerStatusResult = checkPrinterStatusUseCase.observeResult()

        _printerStatus.addSource(printerStatusResult) { result ->
            handlePrinterStatusResult(result)
        }
        // Plain printing and printing with lookup share one handler, so the screen sees one print
        // state whichever path ran.
        _print.addSource(startPrintingUseCase.observeResult()) { dataResult ->
            handlePrintResult(dataResult)
        }
        _print.addSource(startPrintWithLookupUseCase.observeResult()) { dataResult ->
            handlePrintResult(dataResult)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private fun clearObservers() {
        // Only the status source is detached here; the print use cases and the status check are
        // told to clear their own observers.
        _printerStatus.removeSource(printerStatusResult)
        startPrintingUseCase.clearObservers()
        startPrintWithLookupUseCase.clearObservers()
        checkPrinterStatusUseCase.clearObservers()
    }

    val print: LiveData<ViewState<PrintBinding>> = _print

    /**
     * Print `ViewModel` listener
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun startListener() {
        // Launched in viewModelScope, so the call is cancelled if the view model is cleared before
        // it completes.
        viewModelScope.launch {
            startPrintingListenerUseCase.executeNow(Unit)
        }
    }

    protected fun handlePrintResult(dataResult: DataResult<OnoPrintResult>) {
        // Logs only the simple class name of the result, or "null" when there is none.
        Timber.tag(TAG()).d("handlePrintStateResult ${dataResult.result?.javaClass?.simpleName}")

        // Only PrintingResult and PrintingError update _print; any other result leaves the last
        // emitted state in place.
        when (dataResult.result) {
            is StatusResult.PrintingResult -> {
                _print.value = ViewState(ViewState.Status.SUCCESS,
                    dataResult.data?.let { PrintBindingConverter.fromData(it) })
            }
            is StatusResult.PrintingError -> {
                // The error branch expects data to be an OnoPrintResult.Error, since its message
                // supplies both the error type and the error text.
                _print.value = ViewState(ViewState.Status.ERROR,
                    dataResult.data?.let { PrintBindingConverter.fromData(it) },
                    ErrorBinding().apply {
                        type =
                            with((dataResult.data as OnoPrintResult.Error).message) {
                                // The message is matched against each printer status's toString();
                                // for example, a message equal to
                                // OnoPrinterStatus.OutOfPaper.toString() gives OUT_OF_PAPER, and
                                // any text that matches none of them gives OTHER.
                                val type = when (this) {
                                    OnoPrinterStatus.Busy.toString() -> PrintErrorType.BUSY
                                    OnoPrinterStatus.OutOfPaper.toString() -> PrintErrorType.OUT_OF_PAPER
                                    OnoPrinterStatus.OverHeating.toString() -> PrintErrorType.OVERHEATED
                                    OnoPrinterStatus.Faulty.toString() -> PrintErrorType.FAULTY
                                    OnoPrinterStatus.NoDevice.toString() -> PrintErrorType.NO_DEVICE
                                    OnoPrinterStatus.Unknown.toString() -> PrintErrorType.UNKNOWN
                                    else -> PrintErrorType.OTHER
                                }
                                ErrorType.PrintError(type)
                            }
                        // The raw message is kept as the error text next to the mapped type.
                        error =
                            (dataResult.data as OnoPrintResult.Error).message
                    })
            }
            else -> {}
        }
    }

    fun startPrintWithLookup() {
        viewModelScope.launch {
            // Does nothing when no print params have been set on YocoSDK.
            YocoSDK.printParams?.let {
                // Observers are cleared before the new execution starts.
                startPrintWithLookupUseCase.clearObservers()
                startPrintWithLookupUseCase.execute(
                    PrintParams(
                        it.printRequestId,
                        it.clientTransactionId,
                        it.merchantInfo?.toOnoMerchantInfo(),
                        when (it.transactionType) {
                            // The receipt comes from the global result matching the transaction
                            // type, so a refund print uses YocoSDK.refundResult; a missing receipt
                            // is passed on as null.
                            TransactionType.GOODS -> YocoSDK.paymentResult.receiptInfo?.toOnoReceiptInfo()
                            TransactionType.REFUND -> YocoSDK.refundResult.receiptInfo?.toOnoReceiptInfo()
                        },
                        when (it.transactionType) {
                            // Maps the SDK's TransactionType to the Ono enum of the same name;
                            // because this when is an expression with no else branch, these two
                            // cases cover every value.
                            TransactionType.GOODS -> com.melvavik.ono.common.modules.transaction.enums.TransactionType.GOODS
                            TransactionType.REFUND -> com.melvavik.ono.common.modules.transaction.enums.TransactionType.REFUND
                        },
                        it.printerConfig.receiptType.toOnoReceiptType(),
                        it.signature,
                        it.metadata
                    )
                )
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun stopListener() {
        viewModelScope.launch {
            // Runs on the same ON_DESTROY event as clearObservers.
            stopPrintingListenerUseCase.executeNow(Unit)
        }
    }

    protected fun handlePrinterStatusResult(dataResult: DataResult<OnoPrinterStatus>) {
        Timber.tag(TAG()).d("handlePrinterStatusResult ${dataResult.result?.javaClass?.simpleName}")

        // PrinterAvailable maps to SUCCESS, PrinterBusy and CheckingStatus both map to LOADING,
        // and PrinterError maps to ERROR; any other result is ignored.
        when (dataResult.result) {
            is StatusResult.PrinterAvailable -> {
                _printerStatus.value = ViewState(ViewState.Status.SUCCESS,
                    dataResult.data?.let { PrinterStatusBindingConverter.fromData(it) })
            }
            is StatusResult.PrinterBusy -> {
                _printerStatus.value = ViewState(ViewState.Status.LOADING,
                    dataResult.data?.let { PrinterStatusBindingConverter.fromData(it) })
            }
            is StatusResult.CheckingStatus -> {
                _printerStatus.value = ViewState(ViewState.Status.LOADING,
                    dataResult.data?.let { PrinterStatusBindingConverter.fromData(it) })
            }
            is StatusResult.PrinterError -> {
                _printerStatus.value = ViewState(ViewState.Status.ERROR,
                    dataResult.data?.let { PrinterStatusBindingConverter.fromData(it) },
                    ErrorBinding().apply {
                        // Unlike the print handler, this matches on the type of the status object
                        // rather than on message text, so null or unlisted data gives OTHER.
                        type =
                            ErrorType.PrintError(
                                when (dataResult.data) {
                                    is OnoPrinterStatus.Busy -> PrintErrorType.BUSY
                                    is OnoPrinterStatus.OutOfPaper -> PrintErrorType.OUT_OF_PAPER
                                    is OnoPrinterStatus.OverHeating -> PrintErrorType.OVERHEATED
                                    is OnoPrinterStatus.Faulty -> PrintErrorType.FAULTY
                                    is OnoPrinterStatus.NoDevice -> PrintErrorType.NO_DEVICE
                                    is OnoPrinterStatus.Unknown -> PrintErrorType.UNKNOWN
                                    else -> PrintErrorType.OTHER
                                }
                            )
                        // The error text comes from the StatusResult, not from the printer status
                        // data.
                        error =
                            dataResult.result.error
                    }
                )
            }
            else -> {}
        }
    }
}
