/*
 * Exposes the two titles and two linear layouts of the reader list, so that calling code can set
 * the titles and add rows to the containers directly. The layout has no variables, so nothing is
 * bound, and inflate is the only way to create an instance.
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
 * The two sections of the reader list: allocated readers and other readers, each a title and a
 * container the TerminalListView adds rows to. No variables.
 */
public abstract class LayoutTerminalListBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView allocatedTitle;
    /**
     * Calling code adds rows here; the binding itself never fills it.
     */
    @NonNull
    public final android.widget.LinearLayout terminalContainer;
    @NonNull
    public final android.widget.TextView unallocatedTitle;
    /**
     * This container is separate from terminalContainer and is paired with unallocatedTitle.
     */
    @NonNull
    public final android.widget.LinearLayout unallocatedTerminalContainer;

    /**
     * Views arrive as a title followed by its container for each section, matching the indexes the
     * subclass maps.
     */
    protected LayoutTerminalListBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView allocatedTitle
        , android.widget.LinearLayout terminalContainer
        , android.widget.TextView unallocatedTitle
        , android.widget.LinearLayout unallocatedTerminalContainer
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.allocatedTitle = allocatedTitle;
        this.terminalContainer = terminalContainer;
        this.unallocatedTitle = unallocatedTitle;
        this.unallocatedTerminalContainer = unallocatedTerminalContainer;
    }

    /**
     * Inflates the list layout; with attachToRoot false, root only supplies layout parameters.
     */
    @NonNull
    public static LayoutTerminalListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<LayoutTerminalListBinding>inflateInternal(inflater, R.layout.layout_terminal_list, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
