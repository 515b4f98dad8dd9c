/*
 * Declares the views of the refund success screen and the RefundViewModel variable they bind to: a
 * done button, a centring guideline, a Lottie success animation and a title. setViewModel and the
 * binding logic are left to subclasses. inflate builds the fragment_refund_complete layout through
 * ViewDataBinding with the default binding component.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel;

public abstract class FragmentRefundCompleteBinding extends ViewDataBinding {

    @NonNull
    public final TextView doneButton;
    @NonNull
    public final Guideline imageCentreGuideline;
    @NonNull
    public final LottieAnimationView successAnimation;
    @NonNull
    public final TextView title;
    /**
     * Subclasses write this in setViewModel; getViewModel returns it as stored, so it is null
     * until set.
     */
    @Bindable
    protected RefundViewModel mViewModel;


    /**
     * The view arguments are stored unchanged; _localFieldCount tells the base class how many
     * observable fields a subclass registers.
     */
    protected FragmentRefundCompleteBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView doneButton, Guideline imageCentreGuideline, LottieAnimationView successAnimation, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.doneButton = doneButton;
        this.imageCentreGuideline = imageCentreGuideline;
        this.successAnimation = successAnimation;
        this.title = title;
    }

    public abstract void setViewModel(@Nullable RefundViewModel viewModel);

    @Nullable
    public RefundViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Returns the binding for fragment_refund_complete, attached to root only when attachToRoot is
     * true.
     */
    @NonNull
    public static FragmentRefundCompleteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentRefundCompleteBinding>inflateInternal(inflater, R.layout.fragment_refund_complete, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
