/*
 * Declares the typed view fields and the view-model variable for the fragment_transaction_warning
 * layout. inflate hands the layout id to ViewDataBinding.inflateInternal, which returns one of the
 * concrete subclasses. Those subclasses find the views, pass them to the protected constructor and
 * implement setViewModel, which stores the value in mViewModel for getViewModel to read.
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
 * Views of the "cancel the payment?" screen: the cancel and continue buttons, with the transaction
 * view model as its variable.
 */
public abstract class FragmentTransactionWarningBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView cancelButton;
    @NonNull
    public final android.widget.TextView continueButton;
    /**
     * Written only by a subclass's setViewModel, and null until a view model is set.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel mViewModel;

    /**
     * _localFieldCount is how many observable fields the subclass tracks; both subclasses here
     * pass 0.
     */
    protected FragmentTransactionWarningBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView cancelButton
        , android.widget.TextView continueButton
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cancelButton = cancelButton;
        this.continueButton = continueButton;
    }

    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Uses DataBindingUtil's default component, so any adapters that need a component instance
     * come from there.
     */
    @NonNull
    public static FragmentTransactionWarningBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentTransactionWarningBinding>inflateInternal(inflater, R.layout.fragment_transaction_warning, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
