/*
 * Entry point for talking to a Star printer. sendCommands and retrieveStatus each start a new
 * worker thread and return at once, and the worker reports back through a callback posted to the
 * main thread. Both workers synchronize on the lock object the caller passes, so callers that
 * share one lock reach the port one at a time. Send outcomes arrive as a CommunicationResult whose
 * Result names the failed step, and getCommunicationResultMessage turns that into user-facing
 * text.
 */
package com.melvavik.printing.star.communication

import android.content.Context

import com.starmicronics.stario.StarPrinterStatus

object Communication {
    enum class Result {
        Success,
        ErrorUnknown,
        ErrorOffline,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorEndCheckedBlock,
        ErrorWritePort,
        ErrorReadPort,
        ErrorEmptyPaper,
        ErrorCoverOpen
    }

    /**
     * Callers can read result from outside, but it is only assigned here, through the constructor.
     */
    class CommunicationResult(result: Result, code: Int){
        var result: Result = Result.Success
            private set
        private var code: Int = 0

        init {
            this.result = result
            this.code = code
        }
    }

    /**
     * Maps each Result to a fixed message; ErrorOffline and ErrorOpenPort share the same offline
     * text, so the message alone does not tell them apart.
     */
    fun getCommunicationResultMessage(communicationResult: CommunicationResult): String {
        val builder = StringBuilder()
        val result = communicationResult.result
        when (result) {
            Result.Success -> builder.append("Success!")
            Result.ErrorUnknown -> builder.append("An unknown error has occurred while printing. Please try again.")
            Result.ErrorOffline -> builder.append("The printer is offline or disconnected.")
            Result.ErrorOpenPort -> builder.append("The printer is offline or disconnected.")
            Result.ErrorBeginCheckedBlock -> builder.append("An error occurred trying to print, please check your printer and try again.")
            Result.ErrorEndCheckedBlock -> builder.append("An error occurred during printing, please check your printer and try again.")
            Result.ErrorReadPort -> builder.append("Unable to communicate with printer. Please try again. (readPort)")
            Result.ErrorWritePort -> builder.append("Unable to communicate with printer. Please try again. (writePort)")
            Result.ErrorCoverOpen -> builder.append("The printer cover is open. Please make sure it is closed before printing.")
            Result.ErrorEmptyPaper -> builder.append("Your printer has run out of paper. Please insert more paper, then try again.")
            else -> builder.append("An unknown error has occurred while printing. Please try again.")
        }

        return builder.toString()
    }

    interface SendCallback {
        fun onStatus(communicationResult: CommunicationResult)
    }

    interface StatusCallback {
        fun onStatus(result: StarPrinterStatus?)
    }

    /**
     * Returns immediately; the send runs on a new SendCommandThread, and the outcome arrives later
     * through callback.onStatus on the main thread.
     */
    fun sendCommands(
        lock: Any,
        commands: ByteArray,
        portName: String,
        portSettings: String,
        timeout: Int,
        endCheckedBlockTimeout: Int,
        context: Context,
        callback: SendCallback
    ) {
        SendCommandThread(lock, commands, portName, portSettings, timeout, endCheckedBlockTimeout, context, callback).start()
    }

    /**
     * Same pattern for status: the callback gets null when the port name is empty or the port
     * cannot be opened or read.
     */
    fun retrieveStatus(
        lock: Any,
        portName: String,
        portSettings: String,
        timeout: Int,
        context: Context,
        callback: StatusCallback
    ) {
        RetrieveStatusThread(lock, portName, portSettings, timeout, context, callback).start()
    }
}
