/*
 * Bridges store state to one optional app-supplied OnoPrinterListener. storeListeners pairs
 * selectors with callbacks: the selectors read the print result and printer status from
 * OnoPrinterStateMachine's current state, and the callbacks log each value and forward it to the
 * registered listener. With no listener set, updates are only logged.
 */
package com.melvavik.ono.common.modules.print

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.print.enums.OnoPrinterStatus
import com.melvavik.ono.common.modules.print.models.OnoPrintResult
import com.melvavik.ono.common.store.StoreListener

class OnoPrinterListenerHandler : OnoPrinterListener {
    private val TAG = OnoSDK.loggingTag("printing", "OnoPrinterListenerHandler")
    private var listener: OnoPrinterListener? = null
    val storeListeners = listOf(
        StoreListener(
            {
                val machine = OnoPrinterStateMachine.getCurrentState(it)
                machine.printResult
            },
            {
                // A null print result is skipped; a non-null one is cast and forwarded.
                it?.let { onPrintFinished(it as OnoPrintResult) }
            }
        ),
        StoreListener({
            val machine = OnoPrinterStateMachine.getCurrentState(it)
            machine.printerStatus
        },
            {
                onPrinterStatusChanged(it as OnoPrinterStatus)
            })
    )

    /**
     * Passing null detaches the listener, so later updates are only logged.
     */
    fun setListener(listener: OnoPrinterListener?) {
        this.listener = listener
    }


    override fun onPrintFinished(printResult: OnoPrintResult) {
        Logger.i(TAG, "onPrintFinished($printResult)")
        listener?.onPrintFinished(printResult)
    }

    override fun onPrinterStatusChanged(printerStatus: OnoPrinterStatus) {
        Logger.i(TAG, "onPrinterStatusChanged($printerStatus)")
        listener?.onPrinterStatusChanged(printerStatus)
    }
}
