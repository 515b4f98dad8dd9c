/*
 * Binds the wide-screen refund success layout, the sw600dp resource variant, to a RefundViewModel.
 * The done button's visibility is set from whether the view model lacks supported receipt types.
 * The binding has no observed LiveData, so setViewModel (bit 0x1) and invalidateAll (bit 0x2) are
 * the only triggers for executeBindings, which reads and clears both bits under the instance lock.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentRefundCompleteBindingSw600dpImpl extends FragmentRefundCompleteBinding {

    /**
     * Slots 2, 3 and 4 hold the guideline, success animation and title, found by id; the done
     * button is tagged and in slot 1.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.image_centre_guideline, 2);
        sViewsWithIds.put(R.id.success_animation, 3);
        sViewsWithIds.put(R.id.title, 4);
    }

    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentRefundCompleteBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots, indices 0 to 4, as the private constructor's casts expect.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    /**
     * The local field count is 0: nothing is observed, so only explicit variable changes and
     * invalidateAll rebind.
     */
    private FragmentRefundCompleteBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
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
     * Sets only bit 0x2, which still satisfies the 0x3 test and forces the done button's
     * visibility to be recomputed.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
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

    /**
     * Returns true only for BR.viewModel; a value of the wrong type throws ClassCastException in
     * the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Bit 0x1 is ORed in, so a pending full rebind is kept; the property notification goes out
     * before the rebind is requested.
     */
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    /**
     * Returns false because this binding registers no observable fields.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The snapshot-and-clear under the lock lets a change made during this pass set new bits
        // for a later pass.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelHasSupportedReceiptTypesV = false;
        com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {

            if (viewModel != null) {
                viewModelHasSupportedReceiptTypesV = viewModel.hasSupportedReceiptTypes();
            }

            // Inverts the receipt check, so with receipt types present the flag is false. With a
            // null view model the false default flips to true.
            viewModelHasSupportedReceiptTypesV = !viewModelHasSupportedReceiptTypesV;
        }
        if ((dirtyFlags & 0x3L) != 0) {

            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.doneButton, viewModelHasSupportedReceiptTypesV);
        }
    }
    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
}
