/*
 * Declares the four views of the print error screen and the error variable bound to them. The
 * layout's subclass fills the views and implements setError, and getError reads the stored value
 * back.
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
 * Views of the print error screen: image, title, description and retry button, bound to the
 * error it was opened with.
 */
public abstract class FragmentPrintErrorBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView description;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView errorImage;
    @NonNull
    public final android.widget.TextView retryButton;
    @NonNull
    public final android.widget.TextView title;
    /**
     * Null until setError; the subclass observes this object, so a change to its type or text also
     * rebinds the views.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding mError;

    /**
     * The local field count tells ViewDataBinding how many observable values the subclass
     * registers; the print error subclass passes 1, for the error.
     */
    protected FragmentPrintErrorBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView description
        , androidx.appcompat.widget.AppCompatImageView errorImage
        , android.widget.TextView retryButton
        , android.widget.TextView title
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.description = description;
        this.errorImage = errorImage;
        this.retryButton = retryButton;
        this.title = title;
    }

    /**
     * Abstract so that the subclass can register the error for change tracking as well as storing
     * it.
     */
    public abstract void setError(@Nullable com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding error);

    @Nullable
    public com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding getError() {
        return mError;
    }

    /**
     * Inflates fragment_print_error with the default binding component; with attachToRoot false
     * the root only lends layout params.
     */
    @NonNull
    public static FragmentPrintErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentPrintErrorBinding>inflateInternal(inflater, R.layout.fragment_print_error, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
