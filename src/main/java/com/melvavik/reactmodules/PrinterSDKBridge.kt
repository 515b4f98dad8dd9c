package com.melvavik.reactmodules

import android.graphics.BitmapFactory
import android.util.Base64

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.melvavik.printing.PrinterSDK

/**
 * Thin React Native module. Each method passes its arguments straight to PrinterSDK (printImage
 * first decodes its image), which gets the promise and is left to resolve or reject it.
 */
class PrinterSDKBridge(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JS finds this module by the class's simple name, so renaming the class changes the name JS
     * code must use.
     */
    override fun getName() = PrinterSDKBridge::class.java.simpleName

    val TAG = "Register> PrinterSDKBridge>"

    @ReactMethod
    fun getConnectedPrinters(promise: Promise) =
        PrinterSDK.getConnectedPrinters(reactContext, promise)

    // The bridge carries no Bitmap, so JS sends the image as Base64-encoded image file bytes.
    @ReactMethod
    fun printImage(printerMap: ReadableMap, base64Image: String, promise: Promise) {
        val bytes = Base64.decode(base64Image, Base64.DEFAULT)
        PrinterSDK.printImage(reactContext, printerMap, BitmapFactory.decodeByteArray(bytes, 0, bytes.size), promise)
    }

    @ReactMethod
    fun printHTML(printerMap: ReadableMap, htmlString: String, promise: Promise) =
        PrinterSDK.printHTML(reactContext, printerMap, htmlString, promise)


    @ReactMethod
    fun startPrinterStatusListener(printerMap: ReadableMap, promise: Promise) {
        PrinterSDK.startPrinterStatusListener(reactContext, printerMap, promise)
    }

    @ReactMethod
    fun getPrinterStatus(printerMap: ReadableMap, promise: Promise) {
        PrinterSDK.getPrinterStatus(reactContext, printerMap, promise)
    }

    @ReactMethod
    fun stopPrinterStatusListener(promise: Promise) {
        PrinterSDK.stopPrinterStatusListener()
        promise.resolve(null)
    }
}
