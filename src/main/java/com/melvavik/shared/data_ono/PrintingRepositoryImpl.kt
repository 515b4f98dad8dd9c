/*
 * Prints receipts through OnoSDK in two steps. startPrint builds an OnoPrintRequest, stores it as
 * pending and asks for a printer status check. When the printer reports Ready,
 * onPrinterStatusChanged sends the pending request on a background coroutine. The listener
 * callbacks map printer statuses and print results into DataResult values posted to two LiveData
 * streams, one per print job and one for printer status, and they only arrive while
 * setPrinterStatusListener(true) is in effect. A Bitmap-to-PNG helper encodes the signature.
 */
package com.melvavik.shared.data_ono

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.models.OnoMerchantInfo
import com.melvavik.ono.common.models.OnoPrintRequest
import com.melvavik.ono.common.modules.print.OnoPrinterListener
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.enums.OnoReceiptType
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.modules.transaction.enums.TransactionType
import com.melvavik.ono.common.modules.transaction.models.OnoReceiptInfo
import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.data.result.DataResult
import com.melvavik.shared.data.result.StatusResult
import com.melvavik.shared.extensions.TAG
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

class PrintingRepositoryImpl : PrintingRepository, OnoPrinterListener {

    /**
     * Holds at most one request. A second startPrint before Ready replaces the first, which is
     * then never sent.
     */
    private var pendingPrintRequest: OnoPrintRequest? = null
    /**
     * Replaced on each startPrint, so observers of an earlier job get nothing from later jobs.
     * Callbacks post to whichever instance is current.
     */
    private var currentPrint = MutableLiveData<DataResult<OnoPrintResult>>()
    /**
     * A single shared instance, returned by every checkPrinterStatus call.
     */
    private val currentPrinterStatus by lazy { MutableLiveData<DataResult<OnoPrinterStatus>>() }

    override fun startPrint(printRequestId: String, receiptInfo: OnoReceiptInfo, merchantInfo: OnoMerchantInfo, transactionType: TransactionType, receiptType: OnoReceiptType, signature: Bitmap?, metadata: Map<String, String>?): LiveData<DataResult<OnoPrintResult>> {
        currentPrint = MutableLiveData()

        Timber.tag(TAG()).i("starting print: [$printRequestId]")
        // Observers see Printing at once, with no result data yet.
        currentPrint.postValue(
            DataResult(
                StatusResult.Printing(),
                null
            )
        )
        // The signature is PNG-encoded through toByteArray; a null signature stays null.
        val onoPrintRequest = OnoPrintRequest(
            printRequestId,
            merchantInfo,
            receiptInfo,
            transactionType,
            receiptType,
            signature?.toByteArray(),
            metadata
        )
        setPendingPrintRequest(onoPrintRequest)
        // Printing is not started here. The status check leads to onPrinterStatusChanged, and only
        // its Ready branch sends the pending request, so the request is stored first.
        OnoSDK.checkPrinterStatus()
        return currentPrint
    }

    /**
     * The result comes back later through onPrinterStatusChanged. A Ready status from this check
     * also sends any pending print.
     */
    override fun checkPrinterStatus(): LiveData<DataResult<OnoPrinterStatus>> {
        OnoSDK.checkPrinterStatus()
        return currentPrinterStatus
    }

    override fun setPrinterStatusListener(startListening: Boolean) {
        // Clears the current job's value on both start and stop, so an old result is not replayed.
        // setValue requires the main thread.
        currentPrint.value = null
        if (startListening) {
            Timber.tag(TAG()).i("initialising printer listener")
            OnoSDK.setPrinterListener(this)
        } else {
            Timber.tag(TAG()).i("clearing printer listener")
            OnoSDK.setPrinterListener(null)
        }
    }

    override fun onPrintFinished(printResult: OnoPrintResult) {
        Timber.tag(TAG()).i("OnoSDK> printFinished: [$printResult]")
        val result = when (printResult) {
            is OnoPrintResult.Successful -> StatusResult.PrintingResult()
            is OnoPrintResult.Error -> StatusResult.PrintingError(printResult.message)
        }
        // postValue lets the SDK call this from any thread. The raw result is passed along as
        // data.
        currentPrint.postValue(DataResult(result, printResult))
    }

    override fun onPrinterStatusChanged(printerStatus: OnoPrinterStatus) {
        Timber.tag(TAG()).i("OnoSDK> printerStatusChanged: [$printerStatus]")

        val statusResult = when (printerStatus) {
            is OnoPrinterStatus.Busy -> StatusResult.PrinterBusy()
            is OnoPrinterStatus.PrintRequested, is OnoPrinterStatus.PrintingComplete -> StatusResult.PrinterAvailable()
            is OnoPrinterStatus.Ready -> {
                // Send the queued print request now that the printer is ready
                pendingPrintRequest?.let {
                    // The request is taken off the queue before it is sent, so a second Ready
                    // neither prints it again nor clears one queued meanwhile. This runs on a new
                    // scope that no lifecycle cancels.
                    setPendingPrintRequest(null)
                    CoroutineScope(Job() + Dispatchers.IO).launch(Dispatchers.IO) {
                        OnoSDK.printOnoReceipt(it)
                    }
                }
                StatusResult.PrinterAvailable()
            }
            is OnoPrinterStatus.CheckingStatus -> StatusResult.CheckingStatus()
            is OnoPrinterStatus.Printing -> StatusResult.Printing()
            is OnoPrinterStatus.OutOfPaper -> StatusResult.PrinterError(printerStatus.toString(), printerStatus)
            is OnoPrinterStatus.OverHeating -> StatusResult.PrinterError(printerStatus.toString(), printerStatus)
            is OnoPrinterStatus.Faulty -> StatusResult.PrinterError(printerStatus.toString(), printerStatus)
            is OnoPrinterStatus.NoDevice -> StatusResult.PrinterError(printerStatus.toString(), printerStatus)
            is OnoPrinterStatus.Unknown -> StatusResult.PrinterError(printerStatus.toString(), printerStatus)
            is OnoPrinterStatus.OtherError -> StatusResult.PrinterError(printerStatus.toString(), printerStatus)
        }
        // Printer faults are also posted to the current job as a print error carrying code -101
        // and the status, so the startPrint observer learns the job failed. A null error text
        // falls back to the localised unknown-error string.
        if (statusResult is StatusResult.PrinterError) {
            currentPrint.postValue(
                DataResult(
                    StatusResult.PrintingError(
                        (statusResult.error ?: Localise.string(
                            "printErrors_print_error_unknown",
                            "Unknown error"
                        ))
                    ),
                    OnoPrintResult.Error(-101, printerStatus)
                )
            )
        }
        // CheckingStatus is not published, so status observers never see it.
        if (statusResult !is StatusResult.CheckingStatus) {
            currentPrinterStatus.postValue(DataResult(statusResult, printerStatus))
        }
    }

    /**
     * Called with the new request before the status check, and with null just before the request
     * is sent.
     */
    @JvmName("storePendingPrintRequest")
    fun setPendingPrintRequest(request: OnoPrintRequest?) {
        pendingPrintRequest = request
    }
}

/**
 * Encodes the bitmap as PNG, which is lossless, so the quality value 100 has no effect. An
 * IOException from close is swallowed, and closing a ByteArrayOutputStream does nothing in any
 * case.
 */
fun Bitmap.toByteArray(): ByteArray {
    var stream: ByteArrayOutputStream? = null
    return try {
        stream = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.PNG, 100, stream)
        stream.toByteArray()
    } finally {
        try {
            stream?.close()
        } catch (e: IOException) {
        }
    }
}
