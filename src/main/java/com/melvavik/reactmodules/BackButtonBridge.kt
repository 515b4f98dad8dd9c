package com.melvavik.reactmodules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Hands the Android back button to JS: each press is emitted as "backButtonPressed" and counts as
 * handled, so JS decides what back means and the press itself never closes the app.
 */
class BackButtonBridge(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName() = "BackButtonBridge"

    override fun initialize() {
        super.initialize()
        reactContext.addDeviceEventListener { eventName, _ ->
            if (eventName == "hardwareBackPress") {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("backButtonPressed", null)
                true
            } else {
                false
            }
        }
    }
}
