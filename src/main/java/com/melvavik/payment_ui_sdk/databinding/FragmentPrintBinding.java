/*
 * Exposes the print screen's binding without any view fields, only the print view model. The
 * subclass stores it through setViewModel, and getViewModel reads it back.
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
 * The printing progress screen. It has no views with ids the code reads; its one variable is the
 * print view model.
 */
public abstract class FragmentPrintBinding extends ViewDataBinding {
    /**
     * Null until setViewModel is called.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel mViewModel;

    /**
     * The subclass passes 0 here, since the screen observes nothing.
     */
    protected FragmentPrintBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Inflates fragment_print with the default binding component; with attachToRoot false the root
     * only lends layout params.
     */
    @NonNull
    public static FragmentPrintBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentPrintBinding>inflateInternal(inflater, R.layout.fragment_print, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
