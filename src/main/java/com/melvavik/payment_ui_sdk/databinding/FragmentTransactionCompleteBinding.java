/*
 * Declares the typed holder for the transaction-complete layout and the one TransactionViewModel
 * its expressions read. The amount, title and done-button text views, a Lottie success animation,
 * the main container and a centre guideline are exposed as final fields. A concrete subclass
 * supplies these views and implements setViewModel, and inflate builds them from
 * R.layout.fragment_transaction_complete.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel;

public abstract class FragmentTransactionCompleteBinding extends ViewDataBinding {
@NonNull
public final TextView amount;

@NonNull
public final TextView doneButton;

@NonNull
public final Guideline imageCentreGuideline;

@NonNull
public final ConstraintLayout mainContainer;

@NonNull
public final LottieAnimationView successAnimation;

@NonNull
public final TextView title;

/**
 * Set only through the subclass's setViewModel; getViewModel returns null until then.
 */
@Bindable
protected TransactionViewModel mViewModel;

/**
 * _localFieldCount is the number of observable slots the concrete subclass will register.
 */
protected FragmentTransactionCompleteBinding(Object _bindingComponent, View _root,
    int _localFieldCount, TextView amount, TextView doneButton, Guideline imageCentreGuideline,
    ConstraintLayout mainContainer, LottieAnimationView successAnimation, TextView title) {
  super(_bindingComponent, _root, _localFieldCount);
  this.amount = amount;
  this.doneButton = doneButton;
  this.imageCentreGuideline = imageCentreGuideline;
  this.mainContainer = mainContainer;
  this.successAnimation = successAnimation;
  this.title = title;
}

public abstract void setViewModel(@Nullable TransactionViewModel viewModel);

@Nullable
public TransactionViewModel getViewModel() {
    return mViewModel;
}

@NonNull
public static FragmentTransactionCompleteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Builds with the default DataBindingComponent; attachToRoot decides whether the new tree is
    // added to root.
    return ViewDataBinding.<FragmentTransactionCompleteBinding>inflateInternal(inflater, R.layout.fragment_transaction_complete, root, attachToRoot, DataBindingUtil.getDefaultComponent());
}
}
