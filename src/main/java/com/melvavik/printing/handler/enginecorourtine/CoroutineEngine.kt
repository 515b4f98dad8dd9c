/*
 * Runs Star printer search, result parsing, image printing and status queries as suspend
 * functions, each switched to the IO dispatcher. Search returns raw PortInfo entries.
 * parsePrinters awaits those from a Deferred and turns them into Printer models, so the two are
 * chained by starting search with async. Printing and status queries take a Printer and report
 * through an OnTaskCompleted callback rather than a return value. Only PrinterType.STAR is
 * handled; any other type goes straight to onError.
 */
package com.melvavik.printing.handler.enginecorourtine

import android.content.Context
import android.graphics.Bitmap

import com.starmicronics.stario.PortInfo
import com.starmicronics.stario.StarPrinterStatus
import com.melvavik.printing.handler.listener.OnTaskCompleted
import com.melvavik.printing.models.Printer
import com.melvavik.printing.models.PrinterStatus
import com.melvavik.printing.models.enums.ConnectionType
import com.melvavik.printing.models.enums.PrinterStatusType
import com.melvavik.printing.models.enums.PrinterType
import com.melvavik.printing.star.communication.Communication
import com.melvavik.printing.star.handler.core.CoreStarPrinter
import com.melvavik.printing.star.handler.core.CoreStarPrinterParser
import com.melvavik.printing.star.handler.core.CoreStarPrinterSearcher

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CoroutineEngine {

    /**
     * Uses Bluetooth when no connection type is given, and runs the searcher off the caller's
     * thread.
     */
    suspend fun search(
        context: Context,
        interfaceType: ConnectionType = ConnectionType.TYPE_BLUETOOTH
    ): List<PortInfo> = withContext(Dispatchers.IO) {
        CoreStarPrinterSearcher.searchPrinters(context, interfaceType)
    }

    /**
     * Suspends until the given Deferred completes; if that search failed, await rethrows its
     * exception here.
     */
    suspend fun parsePrinters(printers: Deferred<List<PortInfo>>): List<Printer> = withContext(Dispatchers.IO) {
        CoreStarPrinterParser.parsePrinters(printers.await())
    }

    suspend fun printImage(
        context: Context,
        printer: Printer,
        bitmap: Bitmap,
        mCallback: OnTaskCompleted<in String>
    ) = withContext(Dispatchers.IO) {
        when (printer.type) {
            PrinterType.STAR ->
                CoreStarPrinter.printImage(context, printer, bitmap, object : Communication.SendCallback {
                    override fun onStatus(communicationResult: Communication.CommunicationResult) {
                        // Any result other than Success is reported through onError, carrying the
                        // same formatted message text.
                        if (communicationResult.result == Communication.Result.Success) {
                            mCallback.onTaskCompleted(
                                Communication.getCommunicationResultMessage(
                                    communicationResult
                                )
                            )
                        } else {
                            mCallback.onError(Exception(Communication.getCommunicationResultMessage(communicationResult)))
                        }
                    }
                })
            else -> mCallback.onError(Exception("We only currently support Star printers."))
        }
    }

    suspend fun getPrinterStatus(
        context: Context,
        printer: Printer,
        mCallback: OnTaskCompleted<in PrinterStatus>
    ) = withContext(Dispatchers.IO) {
        when (printer.type) {
            PrinterType.STAR ->
                CoreStarPrinter.getPrinterStatus(context, printer, object : Communication.StatusCallback {
                    override fun onStatus(result: StarPrinterStatus?) {
                        // A null status is not treated as an error: it is reported as a successful
                        // completion with a DISCONNECTED status and a fixed offline message.
                        if (result != null)
                            mCallback.onTaskCompleted(CoreStarPrinterParser.parsePrinterStatus(result))
                        else mCallback.onTaskCompleted(
                            PrinterStatus(
                                PrinterStatusType.DISCONNECTED,
                                "DISCONNECTED",
                                "The printer is offline or disconnected."
                            )
                        )
                    }
                })
            else -> mCallback.onError(Exception("We only currently support Star printers."))
        }
    }

}
