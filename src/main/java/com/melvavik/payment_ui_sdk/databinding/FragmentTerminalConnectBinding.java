/*
 * Abstract binding for the fragment_terminal_connect layout: it exposes the layout's animation,
 * text and guideline views as fields and holds two boolean variables, isTablet and showTip. Their
 * setters are abstract and left to the concrete subclass, while the getters return the stored
 * fields. inflate creates the binding for that layout through the default data-binding component.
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

public abstract class FragmentTerminalConnectBinding extends androidx.databinding.ViewDataBinding {

    // views
    @NonNull
    public final com.airbnb.lottie.LottieAnimationView bluetoothAnimation;
    @NonNull
    public final android.widget.TextView description;
    @NonNull
    public final androidx.constraintlayout.widget.Guideline imageCentreGuideline;
    @NonNull
    public final android.widget.TextView tipCardMachineOn;
    @NonNull
    public final android.widget.TextView title;
    // variables
    protected boolean mIsTablet;
    protected boolean mShowTip;

    protected FragmentTerminalConnectBinding(Object _bindingComponent, View _root, int _localFieldCount
        , com.airbnb.lottie.LottieAnimationView bluetoothAnimation
        , android.widget.TextView description
        , androidx.constraintlayout.widget.Guideline imageCentreGuideline
        , android.widget.TextView tipCardMachineOn
        , android.widget.TextView title
        ) {
        // The view references come from the subclass, which locates them in the inflated layout;
        // this constructor only stores them.
        super(_bindingComponent, _root, _localFieldCount);
        this.bluetoothAnimation = bluetoothAnimation;
        this.description = description;
        this.imageCentreGuideline = imageCentreGuideline;
        this.tipCardMachineOn = tipCardMachineOn;
        this.title = title;
    }
    public abstract void setIsTablet(boolean IsTablet);
    public abstract void setShowTip(boolean ShowTip);

    public boolean getIsTablet() {
        return mIsTablet;
    }

    public boolean getShowTip() {
        return mShowTip;
    }

    /**
     * When attachToRoot is true the inflated view is added to root; otherwise root only supplies
     * layout parameters.
     */
    @NonNull
    public static FragmentTerminalConnectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentTerminalConnectBinding>inflateInternal(inflater, R.layout.fragment_terminal_connect, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
