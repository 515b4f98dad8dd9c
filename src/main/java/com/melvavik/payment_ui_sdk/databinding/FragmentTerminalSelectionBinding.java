/*
 * Holds the RecyclerView and the select button of the terminal selection layout for the default
 * and sw600dp bindings to fill in. The layout has no variables, so callers get views only. inflate
 * builds the binding for the layout with the default DataBindingComponent.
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
 * Views of the machine selection screen: the card carousel and the select button. No variables.
 */
public abstract class FragmentTerminalSelectionBinding extends ViewDataBinding {
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    @NonNull
    public final android.widget.TextView terminalSelectButton;

    /**
     * Subclasses pass the views found by mapBindings in this order: recyclerView, then
     * terminalSelectButton.
     */
    protected FragmentTerminalSelectionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.recyclerview.widget.RecyclerView recyclerView
        , android.widget.TextView terminalSelectButton
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.recyclerView = recyclerView;
        this.terminalSelectButton = terminalSelectButton;
    }

    @NonNull
    public static FragmentTerminalSelectionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // With a root and attachToRoot false, the root supplies layout params but the view is not
        // added to it.
        return ViewDataBinding.<FragmentTerminalSelectionBinding>inflateInternal(inflater, R.layout.fragment_terminal_selection, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
