/*
 * Holds the two views of a reader row and its two bindable variables, and declares the setters
 * that a subclass must implement to mark each one changed and schedule a rebind. Callers get an
 * instance from inflate, then set the terminal and the selection flag. The getters return the last
 * values set, even when the views have not yet been updated to show them.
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
 * One reader in the search list: its name and serial number and its radio button. Variables: the
 * terminal shown and whether it is the selected one.
 */
public abstract class ItemTerminalBinding extends ViewDataBinding {
    /**
     * Text view that receives the terminal's name and serial number when the row is bound.
     */
    @NonNull
    public final android.widget.TextView terminalName;
    /**
     * Its checked state is driven by the selected variable.
     */
    @NonNull
    public final android.widget.CompoundButton terminalSelected;
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding mTerminal;
    @Bindable
    protected boolean mSelected;

    /**
     * Takes the views already found in the inflated layout; the count is how many observable
     * objects the subclass can watch.
     */
    protected ItemTerminalBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView terminalName
        , android.widget.CompoundButton terminalSelected
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.terminalName = terminalName;
        this.terminalSelected = terminalSelected;
    }

    /**
     * Implementations must store the value, mark it dirty and request a rebind; a null terminal is
     * allowed.
     */
    public abstract void setTerminal(@Nullable com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding terminal);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding getTerminal() {
        return mTerminal;
    }

    public abstract void setSelected(boolean selected);

    public boolean getSelected() {
        return mSelected;
    }

    /**
     * Inflates the row layout with the default binding component; with attachToRoot false, root
     * only supplies layout parameters.
     */
    @NonNull
    public static ItemTerminalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<ItemTerminalBinding>inflateInternal(inflater, R.layout.item_terminal, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
