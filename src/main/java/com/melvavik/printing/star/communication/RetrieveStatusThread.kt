/*
 * Worker thread that opens a Star port, reads its status once and releases the port. It then posts
 * the status to the caller's callback on the main thread, or posts null on any failure. The whole
 * run holds the shared lock, so it never overlaps another worker that uses the same lock object.
 */
package com.melvavik.printing.star.communication

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.starmicronics.stario.StarIOPort
import com.starmicronics.stario.StarIOPortException
import com.starmicronics.stario.StarPrinterStatus

class RetrieveStatusThread constructor(
    private val mLock: Any,
    private val mPortName: String,
    private val mPortSettings: String,
    private val mTimeout: Int,
    private val mContext: Context,
    private val mCallback: Communication.StatusCallback
) : Thread() {

    override fun run() {
        synchronized(mLock) {
            var port: StarIOPort? = null
            var result: StarPrinterStatus? = null
            try {
                // An empty port name skips opening and reports null; the finally block below still
                // runs but has no port to release.
                if (mPortName.isEmpty()) {
                    resultSendCallback(null, mCallback)
                    return
                }
                try {
                    // A failed open is swallowed here and shows up as a null port below.
                    port = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext)
                } catch (e: StarIOPortException) {
                }

                if (port == null) {
                    resultSendCallback(null, mCallback)
                    return
                }
                // If reading the status throws, result stays null and the port is still released
                // in finally.
                result = port.retreiveStatus()
            } catch (e: StarIOPortException) {
            } finally {
                if (port != null) {
                    try {
                        StarIOPort.releasePort(port)
                    } catch (e: StarIOPortException) {
                    }
                }
            }
            resultSendCallback(result, mCallback)
        }
    }

    private fun resultSendCallback(result: StarPrinterStatus?, callback: Communication.StatusCallback?) {
        if (callback != null) {
            // Posting to the main looper runs the callback on the main thread instead of this
            // worker.
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                callback.onStatus(
                    result
                )
            }
        }
    }
}
