/*
 * Declares the processing screen's two text views and its view-model variable, and inflates the
 * layout through the default binding component. The subclass that fills the fields and handles the
 * variable is decided by which layout the inflater resolves.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;

/**
 * Views of the processing screen: the description the screen fills from the transaction and the
 * slow-connection warning, with the transaction view model as its variable.
 */
public abstract class FragmentTransactionProcessingBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView description;
    @NonNull
    public final android.widget.TextView warning;
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel mViewModel;

    protected FragmentTransactionProcessingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView description
        , android.widget.TextView warning
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
        this.warning = warning;
    }

    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel getViewModel() {
        // Returns null until setViewModel has been called.
        return mViewModel;
    }

    @NonNull
    public static FragmentTransactionProcessingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component, so no custom component instance reaches the binding's
        // constructor.
        return ViewDataBinding.<FragmentTransactionProcessingBinding>inflateInternal(inflater, R.layout.fragment_transaction_processing, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
