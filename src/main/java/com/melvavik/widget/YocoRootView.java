/*
 * Turns on touch filtering each time a child is added, so this React root drops touches received
 * while another visible window covers it.
 */
package com.melvavik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.react.ReactRootView;

public class YocoRootView extends ReactRootView {

    public YocoRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        super.setFilterTouchesWhenObscured(true);
    }
}
