// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/** A JS object handed to native code. */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    @Nullable
    String getString(String name);

    @Nullable
    ReadableArray getArray(String name);

    @Nullable
    ReadableMap getMap(String name);

    ReadableType getType(String name);

    ReadableMapKeySetIterator keySetIterator();

    /** The map as plain Java values: nested maps as HashMap, arrays as ArrayList, numbers as Double. */
    HashMap<String, Object> toHashMap();
}
