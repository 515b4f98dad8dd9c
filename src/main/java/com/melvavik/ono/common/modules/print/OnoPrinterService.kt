/*
 * Printer backend that the command driver calls for printing and status checks.
 */
package com.melvavik.ono.common.modules.print

import com.melvavik.ono.common.models.OnoPrintRequest

interface OnoPrinterService {
    fun printReceipt(printRequest: OnoPrintRequest)

    fun checkPrinterStatus()
}
