package com.melvavik.payment_ui_sdk.databinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Holds only the progress bar. The layout declares no variables or observables.
 */
public abstract class FragmentSplashBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final android.widget.ProgressBar progressBar;

    protected FragmentSplashBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ProgressBar progressBar
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
    }

}
