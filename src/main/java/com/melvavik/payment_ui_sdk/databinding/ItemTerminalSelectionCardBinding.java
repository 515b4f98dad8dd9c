/*
 * Holds the three views of a machine card and its one bindable variable, and declares setCell for
 * a subclass that marks the cell changed and schedules a rebind. getCell returns the last cell
 * set, which may be ahead of what the views show until the pending rebind runs. inflate is the
 * entry point for building a card.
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
 * One card of the machine selection carousel: the card (the layout's root), the machine image and
 * its name. Its variable is the TerminalSelectionCell shown.
 */
public abstract class ItemTerminalSelectionCardBinding extends ViewDataBinding {
    /**
     * This is the layout's root view itself, so it serves as both the card container and the
     * binding's root.
     */
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout rootContainer;
    @NonNull
    public final android.widget.ImageView terminalImage;
    @NonNull
    public final android.widget.TextView title;
    /**
     * The cell is not observed, so changes inside a cell object reach the views only when setCell
     * is called again.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell mCell;

    /**
     * Receives the views the subclass found; the root view arrives both as _root and as
     * rootContainer.
     */
    protected ItemTerminalSelectionCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout rootContainer
        , android.widget.ImageView terminalImage
        , android.widget.TextView title
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rootContainer = rootContainer;
        this.terminalImage = terminalImage;
        this.title = title;
    }

    /**
     * Implementations must store the cell, mark it dirty and request a rebind; null is allowed.
     */
    public abstract void setCell(@Nullable com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell cell);

    @Nullable
    public com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell getCell() {
        return mCell;
    }

    /**
     * Inflates the card layout; with attachToRoot false, root only supplies layout parameters.
     */
    @NonNull
    public static ItemTerminalSelectionCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<ItemTerminalSelectionCardBinding>inflateInternal(inflater, R.layout.item_terminal_selection_card, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
