/*
 * Declares the signature screen's clear and done buttons and its SignatureView, and inflates the
 * layout with the default binding component. There is no variable, so the screen works with the
 * three public fields directly.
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
 * Views of the signature screen: the signature pad and its clear and done buttons. No variables.
 */
public abstract class FragmentTransactionSignatureBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView clearButton;
    @NonNull
    public final android.widget.TextView doneButton;
    @NonNull
    public final com.melvavik.payment_ui_sdk.screens.transaction.views.SignatureView signatureView;

    protected FragmentTransactionSignatureBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView clearButton
        , android.widget.TextView doneButton
        , com.melvavik.payment_ui_sdk.screens.transaction.views.SignatureView signatureView
        ) {
        // The field count comes from the subclass; with no variable there is nothing to observe.
        super(_bindingComponent, _root, _localFieldCount);
        this.clearButton = clearButton;
        this.doneButton = doneButton;
        this.signatureView = signatureView;
    }

    @NonNull
    public static FragmentTransactionSignatureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component; which concrete binding comes back depends on the
        // layout variant the inflater resolves.
        return ViewDataBinding.<FragmentTransactionSignatureBinding>inflateInternal(inflater, R.layout.fragment_transaction_signature, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
