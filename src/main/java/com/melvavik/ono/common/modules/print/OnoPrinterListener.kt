package com.melvavik.ono.common.modules.print

import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult

/**
 * The public interface for an OnoPrinterListener which will get called with various printer status updates
 */
interface OnoPrinterListener {
    /**
     * Called when a requested print has finished
     */
    fun onPrintFinished(printResult: OnoPrintResult)

    /**
     * Called when the status of the printer has changed
     */
    fun onPrinterStatusChanged(printerStatus: OnoPrinterStatus)
}
