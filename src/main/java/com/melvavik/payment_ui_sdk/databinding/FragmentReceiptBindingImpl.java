/*
 * Binds the receipt title and the success and failure animations to two Boolean inputs, isRefund
 * and fromError. Each setter stores its value, sets bit 0x1 or 0x2 and requests a rebind.
 * executeBindings derives branch bits from the values: 0x40 for a refund or 0x20 otherwise, then
 * 0x10/0x8 or 0x100/0x80 for error or no error. From these it picks one of four title strings and
 * toggles the two animations. Null inputs unbox to false, and nothing is observed, so only the
 * setters and invalidateAll trigger work.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentReceiptBindingImpl extends FragmentReceiptBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Index 0 is the root mainContainer, and indices 1 to 3 are the success animation, failure
    // animation and title, all reached by binding tags. Views with ids therefore start at index 4.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.snackbar, 4);
    sViewsWithIds.put(R.id.root_container, 5);
    sViewsWithIds.put(R.id.snackbar_text, 6);
    sViewsWithIds.put(R.id.snackbar_cancel_button, 7);
    sViewsWithIds.put(R.id.linearLayout, 8);
    sViewsWithIds.put(R.id.image_layout, 9);
    sViewsWithIds.put(R.id.divider, 10);
    sViewsWithIds.put(R.id.receipt_container, 11);
    sViewsWithIds.put(R.id.printer_settings_link, 12);
    sViewsWithIds.put(R.id.done_button, 13);
  }

  public FragmentReceiptBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // 14 sizes the array for indices 0 through 13.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
  }

  private FragmentReceiptBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Zero observable slots: no view or field is watched, and the two inputs change only through
    // their setters.
    super(bindingComponent, root, 0
        , (android.view.View) bindings[10]
        , (android.widget.TextView) bindings[13]
        , (com.airbnb.lottie.LottieAnimationView) bindings[2]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
        , (android.widget.LinearLayout) bindings[8]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        , (android.widget.TextView) bindings[12]
        , (com.melvavik.payment_ui_sdk.screens.receipt.views.ReceiptContainerView) bindings[11]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
        , (androidx.cardview.widget.CardView) bindings[4]
        , (android.widget.ImageButton) bindings[7]
        , (android.widget.TextView) bindings[6]
        , (com.airbnb.lottie.LottieAnimationView) bindings[1]
        , (android.widget.TextView) bindings[3]
        );
    this.failureAnimation.setTag(null);
    this.mainContainer.setTag(null);
    this.successAnimation.setTag(null);
    this.title.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      // 0x4 is the full-refresh bit and the only bit that reapplies the title color.
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    boolean variableSet = true;
    if (BR.isRefund == variableId) {
      setIsRefund((Boolean) variable);
    } else if (BR.fromError == variableId) {
      setFromError((Boolean) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setIsRefund(@Nullable Boolean IsRefund) {
    this.mIsRefund = IsRefund;
    synchronized (this) {
      // 0x1 marks isRefund; the title depends on it, but the animations do not.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.isRefund);
    super.requestRebind();
  }

  @Override
  public void setFromError(@Nullable Boolean FromError) {
    this.mFromError = FromError;
    synchronized (this) {
      // 0x2 marks fromError, which feeds both the title choice and the two animations.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.fromError);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With no observed fields the switch has no cases, and every call returns false.
    switch (localFieldId) {
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized (this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.Boolean isRefund = mIsRefund;
    java.lang.Boolean fromError = mFromError;
    boolean fromErrorBooleanNot = false;
    java.lang.String titleTitlePaymentsSdkRefundUnsuccessfulTitleTitlePaymentsSdkRefundSuccessfulTitle = null;
    boolean fromErrorBoolean0 = false;
    boolean isRefundBoolean0 = false;
    java.lang.String titleTitlePaymentsSdkTransactionUnsuccessfulTitleTitlePaymentsSdkTransactionSuccessfulTitle = null;

    // Any input change sets exactly one of 0x40 (refund) or 0x20 (not refund). Because safeUnbox
    // turns null into false, a null isRefund takes the 0x20 path.
    if ((dirtyFlags & 0x7L) != 0) {

      isRefundBoolean0 = ViewDataBinding.safeUnbox(isRefund);
      if ((dirtyFlags & 0x7L) != 0) {
        if (isRefundBoolean0) {
          dirtyFlags |= 0x40L;
        } else {
          dirtyFlags |= 0x20L;
        }
      }
    }
    if ((dirtyFlags & 0x6L) != 0) {

      fromErrorBoolean0 = ViewDataBinding.safeUnbox(fromError);
      if ((dirtyFlags & 0x40L) != 0) {
        if (fromErrorBoolean0) {
          dirtyFlags |= 0x10L;
        } else {
          dirtyFlags |= 0x8L;
        }
      }
      if ((dirtyFlags & 0x20L) != 0) {
        if (fromErrorBoolean0) {
          dirtyFlags |= 0x100L;
        } else {
          dirtyFlags |= 0x80L;
        }
      }
      // the success animation shows only when there was no error
      fromErrorBooleanNot = ViewDataBinding.safeUnbox(!fromErrorBoolean0);
    }
    // The step above always sets 0x20 or 0x40 when any input changed, so this block runs on every
    // such pass. It re-reads fromError even when only isRefund changed.
    if ((dirtyFlags & 0x60L) != 0) {

      fromErrorBoolean0 = ViewDataBinding.safeUnbox(fromError);
      if ((dirtyFlags & 0x40L) != 0) {
        if (fromErrorBoolean0) {
          dirtyFlags |= 0x10L;
        } else {
          dirtyFlags |= 0x8L;
        }
      }
      if ((dirtyFlags & 0x20L) != 0) {
        if (fromErrorBoolean0) {
          dirtyFlags |= 0x100L;
        } else {
          dirtyFlags |= 0x80L;
        }
      }
      if ((dirtyFlags & 0x40L) != 0) {
        // For example, isRefund true and fromError false set 0x40 and 0x8, and the title gets the
        // refund successful string. With fromError true it gets the refund unsuccessful string
        // instead.
        titleTitlePaymentsSdkRefundUnsuccessfulTitleTitlePaymentsSdkRefundSuccessfulTitle = ((fromErrorBoolean0) ? (title.getResources().getString(R.string.paymentsSdk_refund_unsuccessful_title)) : (title.getResources().getString(R.string.paymentsSdk_refund_successful_title)));
      }
      if ((dirtyFlags & 0x20L) != 0) {
        titleTitlePaymentsSdkTransactionUnsuccessfulTitleTitlePaymentsSdkTransactionSuccessfulTitle = ((fromErrorBoolean0) ? (title.getResources().getString(R.string.paymentsSdk_transaction_unsuccessful_title)) : (title.getResources().getString(R.string.paymentsSdk_transaction_successful_title)));
      }
    }
    if ((dirtyFlags & 0x7L) != 0) {

      // Copies the refund title into the variable that is finally written, so that one variable
      // carries the chosen title in both the refund and transaction cases.
      if (isRefundBoolean0) {
        titleTitlePaymentsSdkTransactionUnsuccessfulTitleTitlePaymentsSdkTransactionSuccessfulTitle = titleTitlePaymentsSdkRefundUnsuccessfulTitleTitlePaymentsSdkRefundSuccessfulTitle;
      }
    }
    // Runs only when fromError changed or on a full refresh, because fromErrorBooleanNot is
    // computed only under the 0x6 mask. A change to isRefund alone leaves the animations as they
    // are.
    if ((dirtyFlags & 0x6L) != 0) {
      com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.failureAnimation, fromErrorBoolean0);
      com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.successAnimation, fromErrorBooleanNot);
    }
    if ((dirtyFlags & 0x7L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleTitlePaymentsSdkTransactionUnsuccessfulTitleTitlePaymentsSdkTransactionSuccessfulTitle);
    }
    // The color comes from a fixed resource, so it is set only on a full refresh (0x4).
    if ((dirtyFlags & 0x4L) != 0) {

      this.title.setTextColor(androidx.databinding.ViewDataBinding.getColorFromResource(title, R.color.color_primary));
    }
  }
  // dirty flag
  private long mDirtyFlags = 0xffffffffffffffffL;
}
