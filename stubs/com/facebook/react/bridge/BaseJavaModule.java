// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.Map;

/** A native module written in Java or Kotlin; its @ReactMethod methods are what JS calls. */
public abstract class BaseJavaModule implements NativeModule {
    @Override
    public void initialize() {
    }

    @Override
    public void onCatalystInstanceDestroy() {
    }

    /** Values JS reads as constants of the module; none by default. */
    @Nullable
    public Map<String, Object> getConstants() {
        return null;
    }
}
