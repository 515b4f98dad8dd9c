/*
 * Declares the done button and the TerminalViewModel variable shared by the default and sw600dp
 * bindings of the connected layout. inflate goes through inflateInternal with the default
 * DataBindingComponent and returns the binding built for the inflated layout.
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
 * Views of the "card machine connected" screen: the done button, with the terminal view model as
 * its variable.
 */
public abstract class FragmentTerminalConnectedBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView doneButton;
    /**
     * Written only by subclasses through setViewModel; getViewModel returns it as is, and it is
     * null until set.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel mViewModel;

    protected FragmentTerminalConnectedBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView doneButton
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.doneButton = doneButton;
    }

    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static FragmentTerminalConnectedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // getDefaultComponent supplies the app-wide DataBindingComponent, which is null when none
        // has been set.
        return ViewDataBinding.<FragmentTerminalConnectedBinding>inflateInternal(inflater, R.layout.fragment_terminal_connected, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
