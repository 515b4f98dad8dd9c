// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JavaScriptModule;

/** Holds the JS module device events go through. */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** JS's device event emitter: emit(name, data) reaches every JS listener of that name. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, @Nullable Object data);
    }
}
