/*
 * Holds typed references to the dialog's RecyclerView and title, set once in the constructor.
 * inflate builds an instance from the dialog_emv_selection layout through the data binding
 * runtime.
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
 * Views of the EMV application choice dialog: its title and the list the applications are
 * shown in (one item_emv row each).
 */
public abstract class DialogEmvSelectionBinding extends ViewDataBinding {
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView selectionList;
    @NonNull
    public final android.widget.TextView title;

    /**
     * _localFieldCount is passed straight to ViewDataBinding; the two views come from the
     * subclass's lookup of the inflated layout.
     */
    protected DialogEmvSelectionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.recyclerview.widget.RecyclerView selectionList
        , android.widget.TextView title
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.selectionList = selectionList;
        this.title = title;
    }

    @NonNull
    public static DialogEmvSelectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // root and attachToRoot behave as in LayoutInflater.inflate, and DataBindingUtil's default
        // component is used.
        return ViewDataBinding.<DialogEmvSelectionBinding>inflateInternal(inflater, R.layout.dialog_emv_selection, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
