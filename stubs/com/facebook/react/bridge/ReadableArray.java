// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** A JS array handed to native code. */
public interface ReadableArray {
    int size();

    boolean isNull(int index);

    boolean getBoolean(int index);

    double getDouble(int index);

    int getInt(int index);

    @Nullable
    String getString(int index);

    @Nullable
    ReadableArray getArray(int index);

    @Nullable
    ReadableMap getMap(int index);

    ReadableType getType(int index);
}
