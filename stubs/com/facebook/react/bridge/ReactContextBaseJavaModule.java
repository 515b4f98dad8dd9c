// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

/** A native module that keeps the app's ReactApplicationContext. */
public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        reactApplicationContext = reactContext;
    }

    public final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    /** The context while the host is alive; there is only one host here, so always the context. */
    @Nullable
    public final ReactApplicationContext getReactApplicationContextIfActiveOrWarn() {
        return reactApplicationContext;
    }

    @Nullable
    public final Activity getCurrentActivity() {
        return reactApplicationContext.getCurrentActivity();
    }
}
