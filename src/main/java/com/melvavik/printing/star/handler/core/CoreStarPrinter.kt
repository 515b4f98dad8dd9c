/*
 * Turns a bitmap into Star raster commands and sends them to a configured printer, or asks that
 * printer for its status. Both use the emulation, paper size and port settings stored on the
 * Printer. If any of the three is missing, neither method touches the port; each posts a failure
 * to its callback on the main looper instead. Both pass this singleton as the lock argument, so
 * print and status calls hand Communication the same lock object.
 */
package com.melvavik.printing.star.handler.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.melvavik.printing.models.Printer
import com.melvavik.printing.star.PrinterFunctions
import com.melvavik.printing.star.communication.Communication

object CoreStarPrinter {

    /**
     * Builds compressed raster data for the printer's emulation and paper size, then sends it
     * through the printer's port. Missing settings are reported to the callback as ErrorOpenPort
     * with code -1 rather than thrown.
     */
    @Throws(Exception::class)
    fun printImage(
        context: Context,
        printer: Printer,
        bitmap: Bitmap,
        mCallback: Communication.SendCallback
    ) {
        val emulation = printer.emulation
        val paperSize = printer.paperSize?.value
        val portSettings = printer.portSettings

        if (emulation != null && paperSize != null && portSettings != null) {
            val commandList  = PrinterFunctions.createRasterData(
                emulation = emulation,
                source = bitmap,
                paperSize = paperSize,
                compressionEnable = true
            )

            Communication.sendCommands(
                lock = this,
                commands = commandList,
                portName = printer.portName,
                portSettings = portSettings,
                timeout = 10000,
                endCheckedBlockTimeout = 30000,
                context = context,
                callback = mCallback
            )
        } else {
            // Posting to the main looper delivers the callback later on the main thread, not from
            // inside this call, on this early-exit path too.
            Handler(Looper.getMainLooper()).post {
                mCallback.onStatus(
                    Communication.CommunicationResult(
                        Communication.Result.ErrorOpenPort, -1
                    )
                )
            }
        }
    }

    /**
     * Requires the same three settings as printImage, though only the port settings reach
     * retrieveStatus. A missing setting yields a null status on the main thread.
     */
    @Throws(Exception::class)
    fun getPrinterStatus(
        context: Context,
        printer: Printer,
        mCallback: Communication.StatusCallback
    ) {
        val emulation = printer.emulation
        val paperSize = printer.paperSize?.value
        val portSettings = printer.portSettings

        if (emulation != null && paperSize != null && portSettings != null) {
            Communication.retrieveStatus(
                lock = this,
                portName = printer.portName,
                portSettings = portSettings,
                timeout = 2000,
                context = context,
                callback = mCallback
            )
        } else {
            Handler(Looper.getMainLooper()).post {
                mCallback.onStatus(null)
            }
        }
    }
}
