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
 * The receipt options container's own layout. ReceiptContainerView replaces it with one row per
 * receipt type when bound, so it has no views the code reads and no variables.
 */
public abstract class LayoutReceiptContainerBinding extends ViewDataBinding {

    protected LayoutReceiptContainerBinding(Object _bindingComponent, View _root, int _localFieldCount
        ) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    @NonNull
    public static LayoutReceiptContainerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<LayoutReceiptContainerBinding>inflateInternal(inflater, R.layout.layout_receipt_container, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
