/*
 * Bridges React Native calls to printer work. Each entry point turns the incoming ReadableMap into
 * a Printer with Gson, checks that the printer is supported, and hands the job to a new
 * PrinterSDKHandler. The JS Promise is then settled from the OnTaskCompleted callback. HTML
 * printing first renders the markup to a Bitmap and then follows the image path. Status polling
 * reschedules itself through SingletonHandler.after(500) and emits each result as a
 * "printerStatusUpdated" event until stopPrinterStatusListener clears the handler.
 */
package com.melvavik.printing

import android.graphics.Bitmap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.gson.reflect.TypeToken
import com.izettle.html2bitmap.Html2Bitmap
import com.izettle.html2bitmap.content.WebViewContent
import com.melvavik.ono.common.logging.Logger
import com.melvavik.printing.extensions.gson
import com.melvavik.printing.extensions.toMap
import com.melvavik.printing.extensions.toWritableArray
import com.melvavik.printing.extensions.toWritableMap
import com.melvavik.printing.handler.PrinterSDKHandler
import com.melvavik.printing.handler.listener.OnTaskCompleted
import com.melvavik.printing.models.Printer
import com.melvavik.printing.models.PrinterStatus
import com.melvavik.printing.models.isValidPrinter
import com.melvavik.printing.util.SingletonHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object PrinterSDK {
    private const val TAG = "PrinterSDK>"

    /**
     * Every launch in this object shares this Job, so cancelling it would stop all pending print
     * and status coroutines together.
     */
    private val viewModelJob = Job()
    private val coroutineScope = CoroutineScope(Dispatchers.Main + viewModelJob)

    /**
     * Resolves with the handler's printer list as a WritableArray. Any exception thrown while
     * fetching or converting the list rejects the promise instead.
     */
    fun getConnectedPrinters(context: ReactApplicationContext, promise: Promise) {
        coroutineScope.launch(Dispatchers.Main) {
            try {
                promise.resolve(PrinterSDKHandler().getPrinters(context).toWritableArray())
            } catch (e: Exception) {
                Logger.e(TAG, e.toString())
                promise.reject(e)
            }
        }
    }

    fun printImage(
        context: ReactApplicationContext,
        printerMap: ReadableMap,
        image: Bitmap,
        promise: Promise
    ) {
        coroutineScope.launch(Dispatchers.Main) {
            try {
                val printerSDKHandler = PrinterSDKHandler()
                // The map is converted to a plain Map and serialised to JSON so that Gson can
                // build a typed Printer from it.
                val printer = gson.fromJson<Printer>(
                    gson.toJson(printerMap.toMap()),
                    object : TypeToken<Printer>() {}.type
                )
                // An unsupported printer rejects the promise with a message naming its type value
                // and model name, and the handler is never called.
                if (printer.isValidPrinter()) {
                    // A separate Printer instance is parsed from the same map and is the one
                    // passed to the handler.
                    val printerToPrint = gson.fromJson<Printer>(
                        gson.toJson(printerMap.toMap()),
                        object : TypeToken<Printer>() {}.type
                    )
                    // The promise is settled later from this callback, not by the coroutine, which
                    // finishes once the handler call returns.
                    printerSDKHandler.printImage(
                        context,
                        printerToPrint,
                        image,
                        object : OnTaskCompleted<String> {
                            override fun onTaskCompleted(result: String) {
                                promise.resolve(result)
                            }

                            override fun onError(e: Exception) {
                                Logger.w(TAG, e.toString())
                                promise.reject(e)
                            }
                        })
                } else {
                    promise.reject(Exception("The ${printer.type.value} printer [${printer.modelName}] is currently not supported. Please contact support."))
                }
            } catch (e: Exception) {
                // This catches exceptions thrown synchronously by Gson parsing or by the handler
                // call.
                Logger.e(TAG, e.toString())
                promise.reject(e)
            }
        }
    }

    fun printHTML(
        context: ReactApplicationContext,
        printerMap: ReadableMap,
        htmlString: String,
        promise: Promise
    ) {
        // The HTML is rendered to a Bitmap. When the result is null, the promise is rejected and
        // nothing is sent to the printer.
        Html2Bitmap.Builder(context.baseContext, WebViewContent.html(htmlString))
            .build()
            .bitmap
            ?.let { // image has been generated
                printImage(context, printerMap, it, promise)
            } ?: promise.reject(Exception("There was a problem generating the receipt. Please try again later."))
    }

    fun stopPrinterStatusListener() {
        SingletonHandler.clear()
    }

    fun startPrinterStatusListener(
        context: ReactApplicationContext,
        printerMap: ReadableMap,
        promise: Promise
    ) {
        // Clearing first keeps a single poll chain alive, so calling start repeatedly does not
        // stack loops.
        stopPrinterStatusListener()
        pollPrinterStatus(context, printerMap, promise)
    }

    private fun pollPrinterStatus(
        context: ReactApplicationContext,
        printerMap: ReadableMap,
        promise: Promise
    ) {
        // Each tick sends one status request. The next tick is scheduled only from that request's
        // callback, so requests within one chain do not overlap.
        SingletonHandler.after(500) {
            getPrinterStatus(context, printerMap, object : OnTaskCompleted<PrinterStatus> {
                override fun onTaskCompleted(result: PrinterStatus) {
                    context
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit(
                            "printerStatusUpdated",
                            result.toWritableMap()
                        )
                    // Rescheduling happens only while SingletonHandler.runnable is non-null.
                    SingletonHandler.runnable?.let { pollPrinterStatus(context, printerMap, promise) }
                }

                override fun onError(e: Exception) {
                    Logger.w(TAG, e.toString())
                    // Errors reject the promise passed to start, and polling still continues
                    // afterwards.
                    promise.reject(e)
                    SingletonHandler.runnable?.let { pollPrinterStatus(context, printerMap, promise) }
                }
            })
        }
    }

    /**
     * Handles a one-shot status query from JS by adapting the private listener-based overload. It
     * resolves with the status converted to a WritableMap.
     */
    fun getPrinterStatus(
        context: ReactApplicationContext,
        printerMap: ReadableMap,
        promise: Promise
    ) {
        coroutineScope.launch(Dispatchers.Main) {
            try {
                getPrinterStatus(context, printerMap, object : OnTaskCompleted<PrinterStatus> {
                    override fun onTaskCompleted(result: PrinterStatus) {
                        promise.resolve(result.toWritableMap())
                    }

                    override fun onError(e: Exception) {
                        Logger.w(TAG, e.toString())
                        promise.reject(e)
                    }
                })
            } catch (e: Exception) {
                Logger.e(TAG, e.toString())
                promise.reject(e)
            }
        }
    }

    /**
     * Shared by the one-shot query and by polling. Parse failures and unsupported printers are
     * reported through listener.onError rather than thrown, so callers only need to handle the
     * callbacks.
     */
    private fun getPrinterStatus(
        context: ReactApplicationContext,
        printerMap: ReadableMap,
        listener: OnTaskCompleted<PrinterStatus>
    ) {
        coroutineScope.launch(Dispatchers.Main) {
            try {
                val printerSDKHandler = PrinterSDKHandler()
                val printer = gson.fromJson<Printer>(
                    gson.toJson(printerMap.toMap()),
                    object : TypeToken<Printer>() {}.type
                )
                // For an invalid printer the listener is given an error.
                if (printer.isValidPrinter()) {
                    val printerToPrint = gson.fromJson<Printer>(
                        gson.toJson(printerMap.toMap()),
                        object : TypeToken<Printer>() {}.type
                    )
                    // The caller's listener is passed straight through, so the handler's success
                    // or error reaches the caller directly.
                    printerSDKHandler.getPrinterStatus(
                        context,
                        printerToPrint,
                        listener
                    )
                } else {
                    listener.onError(Exception("The ${printer.type.value} printer [${printer.modelName}] is currently not supported. Please contact support."))
                }
            } catch (e: Exception) {
                Logger.e(TAG, e.toString())
                listener.onError(e)
            }
        }
    }
}
