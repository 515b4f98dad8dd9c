package com.melvavik.reactmodules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Hands the Android back button to JS: a press that JS's own back handlers leave to the default
 * reaches [backButtonPressed] from the launcher activity, and is emitted as "backButtonPressed"
 * instead of closing the app, so JS decides what back means.
 */
class BackButtonBridge(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "BackButtonBridge"

    fun backButtonPressed() {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("backButtonPressed", null)
    }
}
