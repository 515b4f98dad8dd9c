/*
 * Abstract binding for the receipt layout that holds a final reference to each of its fourteen
 * views, plus two nullable Boolean layout variables, isRefund and fromError. Subclasses store
 * those variables and react to them through the abstract setters, while the getters simply return
 * the stored fields. inflate builds the concrete binding for R.layout.fragment_receipt with the
 * default binding component.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.screens.receipt.views.ReceiptContainerView;

public abstract class FragmentReceiptBinding extends ViewDataBinding {
  @NonNull
  public final View divider;

  @NonNull
  public final TextView doneButton;

  @NonNull
  public final LottieAnimationView failureAnimation;

  @NonNull
  public final ConstraintLayout imageLayout;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final TextView printerSettingsLink;

  @NonNull
  public final ReceiptContainerView receiptContainer;

  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final CardView snackbar;

  @NonNull
  public final ImageButton snackbarCancelButton;

  @NonNull
  public final TextView snackbarText;

  @NonNull
  public final LottieAnimationView successAnimation;

  @NonNull
  public final TextView title;

  /**
   * May be null; FragmentReceiptBindingImpl unboxes null as false when it binds.
   */
  @Bindable
  protected Boolean mIsRefund;

  @Bindable
  protected Boolean mFromError;

  /**
   * _localFieldCount is the number of observable slots the subclass watches. The view arguments
   * arrive from the subclass's bindings array and are stored in the order given.
   */
  protected FragmentReceiptBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View divider, TextView doneButton, LottieAnimationView failureAnimation,
      ConstraintLayout imageLayout, LinearLayout linearLayout, ConstraintLayout mainContainer,
      TextView printerSettingsLink, ReceiptContainerView receiptContainer,
      ConstraintLayout rootContainer, CardView snackbar, ImageButton snackbarCancelButton,
      TextView snackbarText, LottieAnimationView successAnimation, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.divider = divider;
    this.doneButton = doneButton;
    this.failureAnimation = failureAnimation;
    this.imageLayout = imageLayout;
    this.linearLayout = linearLayout;
    this.mainContainer = mainContainer;
    this.printerSettingsLink = printerSettingsLink;
    this.receiptContainer = receiptContainer;
    this.rootContainer = rootContainer;
    this.snackbar = snackbar;
    this.snackbarCancelButton = snackbarCancelButton;
    this.snackbarText = snackbarText;
    this.successAnimation = successAnimation;
    this.title = title;
  }

  /**
   * getIsRefund only returns mIsRefund, so an implementation keeps the value in that field and
   * schedules the rebind itself.
   */
  public abstract void setIsRefund(@Nullable Boolean isRefund);

  /**
   * getFromError reads mFromError, so implementations store the value there before rebinding.
   */
  public abstract void setFromError(@Nullable Boolean fromError);

  @Nullable
  public Boolean getIsRefund() {
      return mIsRefund;
  }

  @Nullable
  public Boolean getFromError() {
      return mFromError;
  }

  @NonNull
  public static FragmentReceiptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
      // root may be null; with attachToRoot true the inflated layout is added to root, following
      // LayoutInflater's rules.
      return ViewDataBinding.<FragmentReceiptBinding>inflateInternal(inflater, R.layout.fragment_receipt, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
}
