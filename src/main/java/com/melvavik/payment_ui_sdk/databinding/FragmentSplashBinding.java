/*
 * Base binding for the fragment_splash layout: it holds that layout's ProgressBar, and its inflate
 * method inflates the layout through the default data-binding component and returns the concrete
 * binding created for it.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;

public abstract class FragmentSplashBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final android.widget.ProgressBar progressBar;

    /**
     * The subclass locates the ProgressBar and passes it in; this constructor only stores it.
     */
    protected FragmentSplashBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ProgressBar progressBar
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
    }

    @NonNull
    public static FragmentSplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentSplashBinding>inflateInternal(inflater, R.layout.fragment_splash, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
