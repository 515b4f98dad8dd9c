/*
 * Abstract binding for the refund layout that holds final references to its eight views: an error
 * text, two edit texts, two login containers, a progress bar, the refund button and a remember-me
 * checkbox. It also holds a nullable RefundViewModel layout variable, which subclasses bind
 * through setViewModel. getViewModel returns the stored field. inflate builds the concrete binding
 * for R.layout.fragment_refund with the default binding component.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel;

public abstract class FragmentRefundBinding extends ViewDataBinding {
  @NonNull
  public final TextView error;

  @NonNull
  public final AppCompatEditText input;

  @NonNull
  public final LinearLayout loginCardContainer;

  @NonNull
  public final LinearLayout loginContainer;

  @NonNull
  public final AppCompatEditText passwordInput;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView refundButton;

  @NonNull
  public final CheckBox rememberMeCheckbox;

  @Bindable
  protected RefundViewModel mViewModel;

  /**
   * _localFieldCount tells the base class how many observable slots the subclass uses. Each view
   * argument is assigned to the field of the same name.
   */
  protected FragmentRefundBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView error, AppCompatEditText input, LinearLayout loginCardContainer,
      LinearLayout loginContainer, AppCompatEditText passwordInput, ProgressBar progressBar,
      TextView refundButton, CheckBox rememberMeCheckbox) {
    super(_bindingComponent, _root, _localFieldCount);
    this.error = error;
    this.input = input;
    this.loginCardContainer = loginCardContainer;
    this.loginContainer = loginContainer;
    this.passwordInput = passwordInput;
    this.progressBar = progressBar;
    this.refundButton = refundButton;
    this.rememberMeCheckbox = rememberMeCheckbox;
  }

  /**
   * getViewModel returns mViewModel, so implementations keep the view model in that field when
   * binding it.
   */
  public abstract void setViewModel(@Nullable RefundViewModel viewModel);

  @Nullable
  public RefundViewModel getViewModel() {
      return mViewModel;
  }

  @NonNull
  public static FragmentRefundBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      // root may be null; attachToRoot true adds the inflated view to root, as with
      // LayoutInflater.
      return ViewDataBinding.<FragmentRefundBinding>inflateInternal(inflater, R.layout.fragment_refund, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
