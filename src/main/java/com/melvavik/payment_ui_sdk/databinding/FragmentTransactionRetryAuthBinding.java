/*
 * Declares the retry-authorisation screen's quit and retry text views and inflates the layout.
 * There is no variable, so callers only read the two public fields.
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

/**
 * Views of the retry-authorisation screen: the quit and retry buttons. No variables.
 */
public abstract class FragmentTransactionRetryAuthBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView quitButton;
    @NonNull
    public final android.widget.TextView retryButton;

    protected FragmentTransactionRetryAuthBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView quitButton
        , android.widget.TextView retryButton
        ) {
        // _localFieldCount tells the base class how many observed fields to track.
        super(_bindingComponent, _root, _localFieldCount);
        this.quitButton = quitButton;
        this.retryButton = retryButton;
    }

    @NonNull
    public static FragmentTransactionRetryAuthBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates with the default binding component; the concrete binding returned depends on
        // which layout variant is inflated.
        return ViewDataBinding.<FragmentTransactionRetryAuthBinding>inflateInternal(inflater, R.layout.fragment_transaction_retry_auth, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
