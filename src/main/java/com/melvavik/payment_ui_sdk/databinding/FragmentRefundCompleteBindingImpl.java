/*
 * Binds the phone refund success screen to a RefundViewModel. It has one bound view: the done
 * button, which is shown only when the view model reports no supported receipt types. It observes
 * no LiveData, so a rebind happens only through setViewModel or invalidateAll. Each sets a dirty
 * bit and requests a pass of executeBindings.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentRefundCompleteBindingImpl extends FragmentRefundCompleteBinding {

    /**
     * The guideline, animation and title, in slots 2 to 4, are found by id; the tagged done button
     * is in slot 1.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.image_centre_guideline, 2);
        sViewsWithIds.put(R.id.success_animation, 3);
        sViewsWithIds.put(R.id.title, 4);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentRefundCompleteBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots, 0 to 4, with slot 0 as the root ConstraintLayout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }
    private FragmentRefundCompleteBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no observable local fields are registered, which is why onFieldChange never
        // triggers a rebind.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[2]
            , (com.airbnb.lottie.LottieAnimationView) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        this.doneButton.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Bit 0x2 is the full-rebind bit; together with the view-model bit 0x1 it makes up the 0x3
     * mask in executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any id other than BR.viewModel returns false and leaves the binding unchanged.
     */
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Bit 0x1 records the new model, and null is accepted: it makes the done button's flag true.
     */
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * No observable fields are registered, so no field change ever schedules a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copying and zeroing the flags under the lock keeps a concurrent setViewModel from being
        // lost; its bit simply triggers another pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelHasSupportedReceiptTypesV = false;
        com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {

                    if (viewModel != null) {
                        viewModelHasSupportedReceiptTypesV = viewModel.hasSupportedReceiptTypes();
                    }

                    // The done button gets the inverse of hasSupportedReceiptTypes. For example,
                    // true gives false, and a null model keeps the default false, which becomes
                    // true.
                    viewModelHasSupportedReceiptTypesV = !viewModelHasSupportedReceiptTypesV;
        }
        if ((dirtyFlags & 0x3L) != 0) {

            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.doneButton, viewModelHasSupportedReceiptTypesV);
        }
    }
    /**
     * Starts all ones; invalidateAll in the constructor resets it to 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
