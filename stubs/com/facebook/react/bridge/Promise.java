// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/** The JS promise a native method settles; the first resolve or reject counts. */
public interface Promise {
    void resolve(@Nullable Object value);

    void reject(String code, @Nullable String message);

    void reject(Throwable throwable);
}
