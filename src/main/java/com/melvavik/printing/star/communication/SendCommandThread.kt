/*
 * Worker thread that writes a command buffer to a Star printer inside a checked block and reports
 * the outcome. While holding the shared lock it opens the port, checks cover and paper, begins the
 * checked block, writes, ends the block with its own timeout and releases the port. Before each
 * step, result is set to that step's error, so an exception leaves the failed step as the reported
 * result. Only a clean finish sets Success.
 */
package com.melvavik.printing.star.communication

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException

/**
 * Sends commands to printer.
 */
class SendCommandThread constructor(
    private val mLock: Any,
    private val mCommands: ByteArray,
    private val mPortName: String,
    private val mPortSettings: String,
    private val mTimeout: Int,
    private val mEndCheckedBlockTimeout: Int,
    private val mContext: Context,
    private val mCallback: Communication.SendCallback
) : Thread() {

    override fun run() {
        synchronized(mLock) {

            var result = Communication.Result.ErrorOpenPort
            // Stays -1 when the port never opened without an exception code; for example, an empty
            // port name reports ErrorOpenPort with -1.
            var errorCode = -1
            if (mPortName.isEmpty()) {
                resultSendCallback(result, errorCode, mCallback)
                return
            }

            var port: StarIOPort? = null
            try {
                port = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext)
            } catch (e: StarIOPortException) {
                // Keeps the library's error code so the callback can carry it along with
                // ErrorOpenPort.
                errorCode = e.errorCode
            }

            if (port == null) {
                resultSendCallback(Communication.Result.ErrorOpenPort, errorCode, mCallback)
                return
            }

            // Once the port is open, only a failed printer operation sets an error code
            errorCode = 0

            try {
                // If retreiveStatus itself throws, the send is reported as ErrorBeginCheckedBlock.
                result = Communication.Result.ErrorBeginCheckedBlock

                var status = port.retreiveStatus()

                // A null pre-check status skips both checks; when the cover is open and the paper
                // is also empty, ErrorCoverOpen wins.
                if (status != null) {
                    if (status.coverOpen) {
                        result = Communication.Result.ErrorCoverOpen
                        throw StarIOPortException("The printer cover is open. Please make sure it is closed before printing.")
                    } else if (status.receiptPaperEmpty) {
                        result = Communication.Result.ErrorEmptyPaper
                        throw StarIOPortException("Your printer has run out of paper. Please insert more paper, then try again.")
                    }
                }

                status = port.beginCheckedBlock()

                // A null status here is treated as offline, the same as an offline flag.
                if (status == null || status.offline) {
                    result = Communication.Result.ErrorOffline
                    throw StarIOPortException("The printer is offline or disconnected.")
                }

                result = Communication.Result.ErrorWritePort

                // Writes the whole buffer from offset 0; a throw here leaves ErrorWritePort as the
                // result.
                port.writePort(mCommands, 0, mCommands.size)

                result = Communication.Result.ErrorEndCheckedBlock

                // Set just before endCheckedBlock so that call uses mEndCheckedBlockTimeout.
                port.setEndCheckedBlockTimeoutMillis(mEndCheckedBlockTimeout)

                status = port.endCheckedBlock()

                // Checked in the order cover, paper, offline; for example, a status with the cover
                // open and offline set reports ErrorCoverOpen.
                when {
                    status.coverOpen -> {
                        result = Communication.Result.ErrorCoverOpen
                        throw StarIOPortException("The printer cover is open. Please make sure it is closed before printing.")
                    }
                    status.receiptPaperEmpty -> {
                        result = Communication.Result.ErrorEmptyPaper
                        throw StarIOPortException("Your printer has run out of paper. Please insert more paper, then try again.")
                    }
                    status.offline -> {
                        result = Communication.Result.ErrorOffline
                        throw StarIOPortException("The printer is offline or disconnected.")
                    }
                    else -> {
                        result = Communication.Result.Success
                    }
                }

            } catch (e: StarIOPortException) {
                // The thrown exceptions only carry the error code; the result was already chosen
                // before each throw.
                errorCode = e.errorCode
            } finally {
                try {
                    // port is non-null here, because a null port returned earlier; release errors
                    // are ignored so the callback still fires.
                    StarIOPort.releasePort(port)
                } catch (ignored: StarIOPortException) {
                }
            }

            resultSendCallback(result, errorCode, mCallback)
        }
    }

    private fun resultSendCallback(result: Communication.Result, code: Int, callback: Communication.SendCallback?) {
        if (callback != null) {
            val handler = Handler(Looper.getMainLooper())

            handler.post {
                callback.onStatus(
                    Communication.CommunicationResult(
                        result,
                        code
                    )
                )
            }
        }
    }
}
