/*
 * Declares the three views of the terminal info layout and its TerminalViewModel variable, shared
 * by the default and sw600dp bindings. The constructor only stores the views handed up by a
 * subclass. setViewModel is left to subclasses, which write mViewModel, and inflate builds the
 * binding for the layout through the library.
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
 * Views of the pairing instructions screen: the machine image, the description and the button that
 * goes on to the list, with the terminal view model as its variable.
 */
public abstract class FragmentTerminalInfoBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView description;
    @NonNull
    public final android.widget.TextView pairingInfoButton;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView terminalImage;
    /**
     * Written by the subclass setter before its rebind is requested; executeBindings there reads
     * terminalType from it, and a null value leaves that type null.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel mViewModel;

    protected FragmentTerminalInfoBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView description
        , android.widget.TextView pairingInfoButton
        , androidx.appcompat.widget.AppCompatImageView terminalImage
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
        this.pairingInfoButton = pairingInfoButton;
        this.terminalImage = terminalImage;
    }

    /**
     * Subclasses also mark the variable dirty and request a rebind, not just store it.
     */
    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static FragmentTerminalInfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentTerminalInfoBinding>inflateInternal(inflater, R.layout.fragment_terminal_info, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
