/*
 * Keeps the error screen's views as final fields, along with the two bindable variables that drive
 * them. The subclass for the inflated layout variant fills the fields in its constructor and
 * implements both setters. The getters here only read back the protected fields. Callers get an
 * instance from inflate and then set the error and the view model.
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
 * Views of the error screen, with two bindable variables: the error to show and the transaction
 * view model (which tells whether a receipt can be offered). The default layout's root is the
 * content container and has no main container; the layout-sw600dp copy is the other way round.
 */
public abstract class FragmentErrorBinding extends ViewDataBinding {
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout buttonContainer;
    /**
     * Null when the inflated layout has no view with this id, so any code that touches it must
     * check first; mainContainer below is the same.
     */
    @Nullable
    public final androidx.constraintlayout.widget.ConstraintLayout contentContainer;
    @NonNull
    public final android.widget.TextView description;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView errorImage;
    @NonNull
    public final androidx.constraintlayout.widget.Guideline imageCentreGuideline;
    @NonNull
    public final android.widget.TextView link;
    @Nullable
    public final androidx.constraintlayout.widget.ConstraintLayout mainContainer;
    @NonNull
    public final android.widget.TextView receiptButton;
    @NonNull
    public final android.widget.TextView retryButton;
    @NonNull
    public final android.widget.TextView title;
    @Bindable
    protected com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding mError;
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel mViewModel;

    /**
     * The local field count tells ViewDataBinding how many observable values the subclass will
     * register; the view arguments follow the field order above, so adding a view means a new
     * parameter here and in every subclass call.
     */
    protected FragmentErrorBinding(Object _bindingComponent, View _root, int _localFieldCount
        , androidx.constraintlayout.widget.ConstraintLayout buttonContainer
        , androidx.constraintlayout.widget.ConstraintLayout contentContainer
        , android.widget.TextView description
        , androidx.appcompat.widget.AppCompatImageView errorImage
        , androidx.constraintlayout.widget.Guideline imageCentreGuideline
        , android.widget.TextView link
        , androidx.constraintlayout.widget.ConstraintLayout mainContainer
        , android.widget.TextView receiptButton
        , android.widget.TextView retryButton
        , android.widget.TextView title
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonContainer = buttonContainer;
        this.contentContainer = contentContainer;
        this.description = description;
        this.errorImage = errorImage;
        this.imageCentreGuideline = imageCentreGuideline;
        this.link = link;
        this.mainContainer = mainContainer;
        this.receiptButton = receiptButton;
        this.retryButton = retryButton;
        this.title = title;
    }

    /**
     * Abstract because each layout variant's subclass decides which of its views react to the
     * error.
     */
    public abstract void setError(@Nullable com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding error);

    @Nullable
    public com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding getError() {
        return mError;
    }

    public abstract void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel viewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Inflates fragment_error with the default binding component; with attachToRoot false the root
     * only lends layout params, as with LayoutInflater, and the concrete class depends on which
     * layout copy the configuration selects.
     */
    @NonNull
    public static FragmentErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentErrorBinding>inflateInternal(inflater, R.layout.fragment_error, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
