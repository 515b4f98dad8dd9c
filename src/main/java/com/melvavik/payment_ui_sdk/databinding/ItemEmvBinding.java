/*
 * Declares the single TextView and the String cell variable of the item_emv layout. The concrete
 * binding implements setCell, stores the value in mCell for getCell, and writes it into text on
 * its next pass.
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
 * One row of the EMV application choice: the application name, which is the row's cell.
 */
public abstract class ItemEmvBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView text;
    /**
     * The cell is a plain String, so changing it means calling setCell again; nothing observes the
     * string itself.
     */
    @Bindable
    protected java.lang.String mCell;

    protected ItemEmvBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView text
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.text = text;
    }

    public abstract void setCell(@Nullable java.lang.String cell);

    @Nullable
    public java.lang.String getCell() {
        return mCell;
    }

    @NonNull
    public static ItemEmvBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates item_emv; when attachToRoot is false, root only supplies layout params.
        return ViewDataBinding.<ItemEmvBinding>inflateInternal(inflater, R.layout.item_emv, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
