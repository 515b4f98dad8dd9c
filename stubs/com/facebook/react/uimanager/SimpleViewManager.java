// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager whose views are laid out by the host (no children of their own). */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
