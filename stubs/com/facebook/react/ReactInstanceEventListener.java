// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

/** Hears that the host has made its ReactContext. */
public interface ReactInstanceEventListener {
    void onReactContextInitialized(ReactContext context);
}
