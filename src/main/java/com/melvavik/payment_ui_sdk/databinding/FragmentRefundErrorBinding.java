/*
 * Declares the refund error screen's views and its two bindable variables, an ErrorBinding and a
 * RefundViewModel, and leaves their setters to subclasses. The views are containers, texts,
 * images, a guideline and the receipt, retry and link controls. Subclasses store into the
 * protected fields and getError and getViewModel read them back. inflate builds
 * fragment_refund_error through ViewDataBinding with the default binding component.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel;
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding;

public abstract class FragmentRefundErrorBinding extends ViewDataBinding {

    @NonNull
    public final ConstraintLayout buttonContainer;
    @NonNull
    public final ConstraintLayout contentContainer;
    @NonNull
    public final TextView description;
    @NonNull
    public final AppCompatImageView errorImage;
    @NonNull
    public final Guideline imageCentreGuideline;
    @NonNull
    public final AppCompatImageView imgRefundUnsuccessful;
    @NonNull
    public final TextView link;
    @NonNull
    public final TextView receiptButton;
    @NonNull
    public final TextView retryButton;
    @NonNull
    public final TextView title;
    /**
     * Written by a subclass's setError; getError returns it unchanged, null until set.
     */
    @Bindable
    protected ErrorBinding mError;
    /**
     * Written by a subclass's setViewModel and read back by getViewModel.
     */
    @Bindable
    protected RefundViewModel mViewModel;

    /**
     * Stores each of the ten views exactly as passed; _localFieldCount sets how many observable
     * fields a subclass may register.
     */
    protected FragmentRefundErrorBinding(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout buttonContainer, ConstraintLayout contentContainer, TextView description, AppCompatImageView errorImage, Guideline imageCentreGuideline, AppCompatImageView imgRefundUnsuccessful, TextView link, TextView receiptButton, TextView retryButton, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.buttonContainer = buttonContainer;
        this.contentContainer = contentContainer;
        this.description = description;
        this.errorImage = errorImage;
        this.imageCentreGuideline = imageCentreGuideline;
        this.imgRefundUnsuccessful = imgRefundUnsuccessful;
        this.link = link;
        this.receiptButton = receiptButton;
        this.retryButton = retryButton;
        this.title = title;
    }

    public abstract void setError(@Nullable ErrorBinding error);

    public abstract void setViewModel(@Nullable RefundViewModel viewModel);

    @Nullable
    public ErrorBinding getError() {
        return mError;
    }

    @Nullable
    public RefundViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Returns the fragment_refund_error binding, attaching it to root only when attachToRoot is
     * true.
     */
    @NonNull
    public static FragmentRefundErrorBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentRefundErrorBinding>inflateInternal(inflater, R.layout.fragment_refund_error, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
