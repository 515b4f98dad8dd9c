/*
 * Declares the typed holder for the transaction screen's views and the two view models its layout
 * reads. The amount and title text views, the terminal image, the container and four guidelines
 * are exposed as final fields. Concrete subclasses supply these views through the constructor and
 * implement the two setters, which store into the protected fields that the getters return.
 * inflate builds the view tree from R.layout.fragment_transaction and returns whichever subclass
 * matches the inflated layout.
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
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel;
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel;

public abstract class FragmentTransactionBinding extends ViewDataBinding {
@NonNull
public final TextView amount;

@NonNull
public final Guideline amountGuideline;

@NonNull
public final Guideline imageBottomGuideline;

@NonNull
public final Guideline imageTopGuideline;

@NonNull
public final ConstraintLayout mainContainer;

@NonNull
public final Guideline paymentInfoGuideline;

@NonNull
public final AppCompatImageView terminalImage;

@NonNull
public final TextView title;

/**
 * Written only by the subclass setters, which also mark the binding dirty; assigning it directly
 * would change what the getter returns without refreshing any view.
 */
@Bindable
protected TerminalViewModel mTerminalViewModel;

@Bindable
protected TransactionViewModel mTransactionViewModel;

/**
 * _localFieldCount is the number of observable registration slots a subclass uses; both subclasses
 * in this package pass 3.
 */
protected FragmentTransactionBinding(Object _bindingComponent, View _root, int _localFieldCount,
    TextView amount, Guideline amountGuideline, Guideline imageBottomGuideline,
    Guideline imageTopGuideline, ConstraintLayout mainContainer, Guideline paymentInfoGuideline,
    AppCompatImageView terminalImage, TextView title) {
  super(_bindingComponent, _root, _localFieldCount);
  this.amount = amount;
  this.amountGuideline = amountGuideline;
  this.imageBottomGuideline = imageBottomGuideline;
  this.imageTopGuideline = imageTopGuideline;
  this.mainContainer = mainContainer;
  this.paymentInfoGuideline = paymentInfoGuideline;
  this.terminalImage = terminalImage;
  this.title = title;
}

public abstract void setTerminalViewModel(@Nullable TerminalViewModel terminalViewModel);

public abstract void setTransactionViewModel(
    @Nullable TransactionViewModel transactionViewModel);

/**
 * Returns null until setTerminalViewModel has been called with a non-null value.
 */
@Nullable
public TerminalViewModel getTerminalViewModel() {
    return mTerminalViewModel;
}

@Nullable
public TransactionViewModel getTransactionViewModel() {
    return mTransactionViewModel;
}

@NonNull
public static FragmentTransactionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent; with attachToRoot false the views take root's layout
    // params but are not added to it.
    return ViewDataBinding.<FragmentTransactionBinding>inflateInternal(inflater, R.layout.fragment_transaction, root, attachToRoot, DataBindingUtil.getDefaultComponent());
}
}
