// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

/** A module that lives on the JS side; native code reaches it through ReactContext.getJSModule. */
public interface JavaScriptModule {
}
