/*
 * Gives JavaScript a hideKeyboard call that dismisses the soft keyboard for the current activity
 * and does nothing when no activity is attached.
 */
package com.melvavik.reactmodules;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class KeyboardUtils extends ReactContextBaseJavaModule {
    public KeyboardUtils(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "KeyboardUtils";
    }

    @ReactMethod
    public void hideKeyboard() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The content root supplies the window token instead of the focused view, since any
            // view attached to the window carries the same token.
            View currentFocus = activity.findViewById(android.R.id.content);
            if (currentFocus == null) {
                // Used only when the content view is missing, so the call below never dereferences
                // null; a detached view has no window token.
                currentFocus = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(), 0);
        }
    }
}
