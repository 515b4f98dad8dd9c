/*
 * Exposes the text and image views of a troubleshooting card and one bindable cell, and leaves
 * setCell to a subclass that marks the cell dirty and schedules a rebind. getCell returns the last
 * cell set, whether or not the views have been updated yet.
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
 * One Bluetooth troubleshooting tip card: its image and text. Its variable is the
 * TroubleshootingCell shown.
 */
public abstract class ItemTroubleshootingCardBinding extends ViewDataBinding {
    /**
     * Receives the cell's description.
     */
    @NonNull
    public final android.widget.TextView cardDescription;
    /**
     * Receives the image resource from the cell.
     */
    @NonNull
    public final android.widget.ImageView cardImage;
    @Bindable
    protected com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell mCell;

    /**
     * The root is not kept as a field here; the subclass holds it separately.
     */
    protected ItemTroubleshootingCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView cardDescription
        , android.widget.ImageView cardImage
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.cardDescription = cardDescription;
        this.cardImage = cardImage;
    }

    /**
     * Implementations must store the cell, mark it dirty and request a rebind; null is allowed.
     */
    public abstract void setCell(@Nullable com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell cell);

    @Nullable
    public com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell getCell() {
        return mCell;
    }

    /**
     * Inflates the card layout with the default binding component; root only supplies layout
     * parameters unless attachToRoot is true.
     */
    @NonNull
    public static ItemTroubleshootingCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<ItemTroubleshootingCardBinding>inflateInternal(inflater, R.layout.item_troubleshooting_card, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
