/*
 * Exposes printer discovery, image printing and status queries as suspend functions. Each one
 * moves its work onto the IO dispatcher and delegates to CoroutineEngine, passing the caller's
 * callback straight through.
 */
package com.melvavik.printing.handler

import android.content.Context
import android.graphics.Bitmap
import com.melvavik.printing.handler.enginecorourtine.CoroutineEngine
import com.melvavik.printing.handler.listener.OnTaskCompleted
import com.melvavik.printing.models.Printer
import com.melvavik.printing.models.PrinterStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class PrinterSDKHandler {

    suspend fun getPrinters(context: Context): List<Printer> =
        withContext(Dispatchers.IO) {
            // The search starts as a child of this scope, and its Deferred, not its result, goes
            // to parsePrinters. withContext returns only once both are done.
            val printerAsync = async { CoroutineEngine.search(context) }
            CoroutineEngine.parsePrinters(printerAsync)
        }

    suspend fun printImage(context: Context, printer: Printer, bitmap: Bitmap,
                           mCallback: OnTaskCompleted<in String>) = withContext(Dispatchers.IO) {
       CoroutineEngine.printImage(context, printer, bitmap, mCallback)
    }

    suspend fun getPrinterStatus(context: Context, printer: Printer,
                                 mCallback: OnTaskCompleted<in PrinterStatus>) = withContext(Dispatchers.IO) {
        CoroutineEngine.getPrinterStatus(context, printer, mCallback)
    }
}
