/*
 * Base binding for the firmware-update layout, holding the progress animation, the progress text
 * and the terminal view model variable. The concrete bindings implement setViewModel and decide
 * which model properties drive the views. inflate has the data binding library inflate the layout
 * resource and returns the binding through this type.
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
 * Views of the firmware update screen: the progress animation and the progress text, with the
 * terminal view model as its variable.
 */
public abstract class FragmentTerminalUpdateBinding extends ViewDataBinding {
    /**
     * Set from the mapped view array in the constructor.
     */
    @NonNull
    public final com.airbnb.lottie.LottieAnimationView loader;
    /**
     * Set from the mapped view array in the constructor.
     */
    @NonNull
    public final android.widget.TextView terminalUpdateProgress;
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel mViewModel;

    protected FragmentTerminalUpdateBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.airbnb.lottie.LottieAnimationView loader
        , android.widget.TextView terminalUpdateProgress
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.loader = loader;
        this.terminalUpdateProgress = terminalUpdateProgress;
    }

    /**
     * Implementations store the model and schedule a rebind. null is allowed and leaves the bound
     * values empty.
     */
    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static FragmentTerminalUpdateBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentTerminalUpdateBinding>inflateInternal(inflater, R.layout.fragment_terminal_update, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
