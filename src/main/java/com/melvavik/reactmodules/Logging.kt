/*
 * Lets JavaScript write to and configure the shared SDK logger and request log uploads. Each
 * bridged method forwards to Logger.sharedLogger and skips the logger call when that logger is
 * null. logMessage converts the JS level number to a LogLevel. It also converts the JS metadata
 * into plain Kotlin maps and lists through the two toSDKMetadata overloads, which call each other
 * for nested maps and arrays. Upload requests either report through a callback or log parse
 * failures instead of throwing.
 */
package com.melvavik.reactmodules

import android.util.Log
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.google.gson.GsonBuilder
import com.melvavik.ono.common.logging.LogLevel
import com.melvavik.ono.common.logging.Logger
import com.melvavik.sdk.payments.SegmentEvent
import com.melvavik.sdk.payments.YocoPaymentSDK
import java.text.SimpleDateFormat
import java.util.TimeZone

class Logging(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "YCLogging"
    }

    @ReactMethod
    fun setMetaValue(value: String, forKey: String) {
        Log.d(TAG, "setMetaValue: ")
        Logger.sharedLogger?.setMetaValue(forKey, value)
    }

    @ReactMethod
    fun logMessage(logLevel: Int, message: String, metadata: ReadableMap?, component: String) {
        Log.d(TAG, "logMessage: $message")
        val cLevel: LogLevel
        // Maps JS levels 1 to 4 onto DEBUG, INFO, WARN and ERROR. Any other number, such as 0 or
        // 5, falls back to TRACE.
        when (logLevel) {
            1 -> {
                cLevel = LogLevel.DEBUG
            }
            2 -> {
                cLevel = LogLevel.INFO
            }
            3 -> {
                cLevel = LogLevel.WARN
            }
            4 -> {
                cLevel = LogLevel.ERROR
            }
            else -> {
                cLevel = LogLevel.TRACE
            }
        }
        // Metadata may be null, in which case toSDKMetadata returns null and the logger gets no
        // metadata map.
        Logger.sharedLogger?.logMessage(cLevel, message, toSDKMetadata(metadata) as Map<Any, Any>?, component)
    }

    /**
     * Copies a ReadableMap key by key, recursing into nested maps and arrays. Numbers always come
     * out as Double, so a JS value of 3 becomes 3.0.
     */
    private fun toSDKMetadata(src: ReadableMap?): Map<Any, Any?>? {
        if (src === null) {
            return null
        }
        val destination: MutableMap<Any, Any?> = mutableMapOf()
        val iterator = src.keySetIterator()
        var key: String
        while (iterator.hasNextKey()) {
            key = iterator.nextKey()
            // can only process host values
            when (src.getType(key)) {
                ReadableType.Null -> destination[key] = null
                ReadableType.Boolean -> destination[key] = src.getBoolean(key)
                ReadableType.Number -> destination[key] = src.getDouble(key)
                ReadableType.String -> destination[key] = src.getString(key)
                ReadableType.Map -> destination[key] = toSDKMetadata(src.getMap(key))
                ReadableType.Array -> destination[key] = toSDKMetadata(src.getArray(key))
                else -> {
                    YocoPaymentSDK.getInstance().defaultBus.post(SegmentEvent("Couldn't serialize metadata for key", HashMap<String, String>().apply { put("key", key)}))
                }
            }
        }
        return destination
    }

    /**
     * Works like the map conversion but for arrays, and elements keep their index order. An
     * unsupported element is dropped, so every later element shifts down by one position.
     */
    private fun toSDKMetadata(src: ReadableArray?): List<Any?>? {
        if (src === null) {
            return null
        }
        val destination = mutableListOf<Any?>()
        for (i in 0 until src.size()) {
            when (src.getType(i)) {
                ReadableType.Null -> destination.add(null)
                ReadableType.Boolean -> destination.add(src.getBoolean(i))
                ReadableType.Number -> destination.add(src.getDouble(i))
                ReadableType.String -> destination.add(src.getString(i))
                ReadableType.Map -> destination.add(toSDKMetadata(src.getMap(i)))
                ReadableType.Array -> destination.add(toSDKMetadata(src.getArray(i)))
                else -> {
                    YocoPaymentSDK.getInstance().defaultBus.post(SegmentEvent("Couldn't serialize metadata for key", HashMap<String, String>().apply { put("key", i.toString())}))
                }
            }
        }

        return destination
    }



    @ReactMethod
    fun setClientBillIdentifier(clientBillIdentifier: String) {
        Logger.i(TAG, "Setting clientBillIdentifier: $clientBillIdentifier")
        Logger.sharedLogger?.setClientBillIdentifier(clientBillIdentifier)
    }

    @ReactMethod
    fun uploadLogFile(clientBillIdentifier: String, logLevel: Int, excludedComponents: ReadableArray, callback: Callback) {
        // Uploads only when the logger has a log for this bill identifier. Otherwise, or when
        // there is no logger, the callback gets false. True is sent as soon as uploadLogFile
        // returns, with no completion listener.
        if (Logger.sharedLogger?.checkExists(clientBillIdentifier) == true) {
            val componentsArray = Array(excludedComponents.size()) { i -> excludedComponents.getString(i) }
            Logger.sharedLogger?.uploadLogFile(clientBillIdentifier, logLevel, componentsArray, null)

            callback.invoke(true)
            return
        } else {
            callback.invoke(false)
        }
    }

    @ReactMethod
    fun uploadLogsInRange(startDate: String, endDate: String, logLevel: Int) {
        try {
            Logger.i(TAG, "Request logs in range: $startDate; $endDate")
            // Expects timestamps with milliseconds and a literal trailing Z. Any parse error is
            // caught below and only logged, so JavaScript gets no failure signal.
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            // the trailing 'Z' marks the timestamps as UTC
            dateFormatter.timeZone = TimeZone.getTimeZone("UTC")
            val sDate = dateFormatter.parse(startDate)
            val eDate = dateFormatter.parse(endDate)
            // Passes both bounds as epoch milliseconds.
            Logger.sharedLogger?.uploadLogsInRange(sDate.time, eDate.time, logLevel)
        } catch (exception: Exception) {
            Logger.e(TAG, "Failed to parse date times; start: $startDate; end: $endDate, ; exception: $exception")
        }
    }

    companion object {
        private const val TAG = "ILogger"
        private val GSON = GsonBuilder().create()
    }

}
