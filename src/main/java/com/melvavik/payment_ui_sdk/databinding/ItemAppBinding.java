/*
 * Holds the logo ImageView and the AppCell variable for the item_app layout. inflate builds the
 * concrete binding. Its setCell stores the cell that getCell returns, and its bindings copy the
 * cell's image into appImage.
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
 * One logo in the QR screen's grid of payment apps; its variable is the AppCell shown.
 */
public abstract class ItemAppBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.ImageView appImage;
    /**
     * Null until setCell runs; a null cell still binds, with image 0.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.screens.terminal.cells.AppCell mCell;

    protected ItemAppBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView appImage
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appImage = appImage;
    }

    /**
     * Implemented by ItemAppBindingImpl, which also schedules the rebind.
     */
    public abstract void setCell(@Nullable com.melvavik.payment_ui_sdk.screens.terminal.cells.AppCell cell);

    @Nullable
    public com.melvavik.payment_ui_sdk.screens.terminal.cells.AppCell getCell() {
        return mCell;
    }

    @NonNull
    public static ItemAppBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The returned binding has already queued its first pass, but the image is applied only
        // when that pass runs.
        return ViewDataBinding.<ItemAppBinding>inflateInternal(inflater, R.layout.item_app, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
