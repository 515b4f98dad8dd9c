/*
 * Base binding for the terminal-tip layout, holding the inflated image view and the terminal view
 * model variable. Subclasses implement the setter, which stores the model and schedules a rebind.
 * inflate asks the data binding library for the binding of the layout resource, so callers can
 * work through this type alone.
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
 * Views of the "add the tip on the card machine" screen: the machine image, with the terminal view
 * model as its variable.
 */
public abstract class FragmentTerminalTipBinding extends ViewDataBinding {
    /**
     * Set once in the constructor, from the view array that the concrete binding builds out of the
     * layout.
     */
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView terminalImage;
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel mTerminalViewModel;

    protected FragmentTerminalTipBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.appcompat.widget.AppCompatImageView terminalImage
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.terminalImage = terminalImage;
    }

    /**
     * Implementations store the model, raise a dirty bit and request a rebind. null is accepted
     * and reaches the image adapter as a null terminal type.
     */
    public abstract void setTerminalViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel terminalViewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel getTerminalViewModel() {
        return mTerminalViewModel;
    }

    @NonNull
    public static FragmentTerminalTipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentTerminalTipBinding>inflateInternal(inflater, R.layout.fragment_terminal_tip, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
