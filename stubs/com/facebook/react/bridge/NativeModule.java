// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

/** A module JS calls by its name. */
public interface NativeModule {
    String getName();

    /** Called by the host once every module of the app has been created. */
    void initialize();

    /** Called when the host tears its instance down. */
    void onCatalystInstanceDestroy();
}
