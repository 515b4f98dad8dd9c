// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The promise the host hands to a native method, kept so the caller (JS here: a test or example)
 * can read how it was settled. Only the first resolve or reject counts.
 */
public class PromiseImpl implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private boolean resolved;
    @Nullable
    private Object value;
    @Nullable
    private String code;
    @Nullable
    private String message;
    @Nullable
    private Throwable throwable;

    @Override
    public synchronized void resolve(@Nullable Object value) {
        if (isSettled()) {
            return;
        }
        this.resolved = true;
        this.value = value;
        settled.countDown();
    }

    @Override
    public synchronized void reject(String code, @Nullable String message) {
        if (isSettled()) {
            return;
        }
        this.code = code;
        this.message = message;
        settled.countDown();
    }

    @Override
    public synchronized void reject(Throwable throwable) {
        if (isSettled()) {
            return;
        }
        this.throwable = throwable;
        this.message = throwable.getMessage();
        settled.countDown();
    }

    /** Waits up to timeoutMillis for the promise to be settled; true if it was. */
    public boolean await(long timeoutMillis) throws InterruptedException {
        return settled.await(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isSettled() {
        return settled.getCount() == 0;
    }

    public synchronized boolean isResolved() {
        return resolved;
    }

    public synchronized boolean isRejected() {
        return isSettled() && !resolved;
    }

    /** The value it was resolved with. */
    @Nullable
    public synchronized Object getValue() {
        return value;
    }

    /** The code it was rejected with (null when rejected with a Throwable). */
    @Nullable
    public synchronized String getCode() {
        return code;
    }

    /** The message it was rejected with (the Throwable's message when rejected with one). */
    @Nullable
    public synchronized String getMessage() {
        return message;
    }

    @Nullable
    public synchronized Throwable getThrowable() {
        return throwable;
    }
}
