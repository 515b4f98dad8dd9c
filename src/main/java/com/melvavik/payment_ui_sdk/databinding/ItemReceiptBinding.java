/*
 * Declares the five views of the item_receipt row and its ReceiptCell variable. inflate returns
 * the concrete binding. Its setCell stores the cell in mCell, which getCell reads back, and its
 * bindings hand the cell's state, label, button text and icon to the views declared here.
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
 * One receipt option row without input (view receipt, print): its icon and label, the progress
 * spinner, the done tick and the action button. Its variable is the ReceiptCell shown.
 */
public abstract class ItemReceiptBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView button;
    /**
     * Receives the setup for each state from ReceiptViewBinding.
     */
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout cellContainer;
    @NonNull
    public final android.widget.ImageView completeIcon;
    /**
     * Shown or hidden by receipt state in the bindings, like completeIcon.
     */
    @NonNull
    public final android.widget.ProgressBar progress;
    @NonNull
    public final android.widget.TextView title;
    /**
     * Null until setCell runs; a null cell binds with a null state and null texts.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell mCell;

    /**
     * Parameter order matters: the subclass passes the views by position, from slot 1 to slot 5.
     */
    protected ItemReceiptBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView button
        , androidx.constraintlayout.widget.ConstraintLayout cellContainer
        , android.widget.ImageView completeIcon
        , android.widget.ProgressBar progress
        , android.widget.TextView title
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.button = button;
        this.cellContainer = cellContainer;
        this.completeIcon = completeIcon;
        this.progress = progress;
        this.title = title;
    }

    public abstract void setCell(@Nullable com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell cell);

    @Nullable
    public com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell getCell() {
        return mCell;
    }

    @NonNull
    public static ItemReceiptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates item_receipt; the new binding has a pass queued that has not yet run.
        return ViewDataBinding.<ItemReceiptBinding>inflateInternal(inflater, R.layout.item_receipt, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
