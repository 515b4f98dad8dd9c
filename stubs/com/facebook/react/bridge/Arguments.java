// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

/** Makes the maps and arrays handed to JS; here plain Java ones. */
public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
