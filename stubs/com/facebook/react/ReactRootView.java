// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The view the JS app renders into. */
public class ReactRootView extends FrameLayout {
    public ReactRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The JS app would start rendering here; there is no JS engine. */
    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
    }
}
