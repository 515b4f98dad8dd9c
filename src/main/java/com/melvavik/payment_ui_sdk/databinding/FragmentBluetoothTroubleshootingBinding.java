/*
 * Gives typed access to the troubleshooting screen's tip list and retry button. It also keeps the
 * view model passed to setViewModel, so the layout can read it as a bindable property. Subclasses
 * store the model and schedule the rebind. inflate goes through the data binding runtime with the
 * default component.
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
 * Views of the Bluetooth troubleshooting screen: the tip cards list and the retry button, with the
 * transaction view model as its one variable.
 */
public abstract class FragmentBluetoothTroubleshootingBinding extends ViewDataBinding {
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    @NonNull
    public final android.widget.TextView retryButton;
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel mViewModel;

    protected FragmentBluetoothTroubleshootingBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.recyclerview.widget.RecyclerView recyclerView
        , android.widget.TextView retryButton
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerView = recyclerView;
        this.retryButton = retryButton;
    }

    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel getViewModel() {
        // Returns null until setViewModel is first called, and again after it is called with null.
        return mViewModel;
    }

    @NonNull
    public static FragmentBluetoothTroubleshootingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root and attachToRoot act as in LayoutInflater.inflate.
        return ViewDataBinding.<FragmentBluetoothTroubleshootingBinding>inflateInternal(inflater, R.layout.fragment_bluetooth_troubleshooting, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
