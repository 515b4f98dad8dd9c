// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
