// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react;

import android.app.Activity;

import androidx.annotation.Nullable;

/** What a ReactActivity delegates to; here only the root view it creates. */
public class ReactActivityDelegate {
    private final Activity activity;

    public ReactActivityDelegate(Activity activity, @Nullable String mainComponentName) {
        this.activity = activity;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(activity, null);
    }
}
