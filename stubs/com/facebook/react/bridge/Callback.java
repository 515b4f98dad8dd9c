// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

/** A JS function handed to a native method; it may be invoked once. */
public interface Callback {
    void invoke(Object... args);
}
