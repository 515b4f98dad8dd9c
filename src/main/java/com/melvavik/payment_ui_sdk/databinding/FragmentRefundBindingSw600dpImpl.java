/*
 * Binds the refund form's wide-screen layout, the sw600dp resource variant, to a RefundViewModel.
 * This layout has nine view slots, including an extra card container that fills a base-class slot.
 * Setting the view model sets flag 0x2, a change in its refunded LiveData sets 0x1, and
 * invalidateAll sets 0x4. Each of these requests a rebind. executeBindings consumes the flags and
 * derives a single loading flag from the ViewState status: LOADING disables the inputs, checkbox
 * and refund button and passes true for the progress bar.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.lifecycle.LiveData;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.common.binding.ViewBinding;
import com.melvavik.payment_ui_sdk.presentation.ViewState;
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel;
import com.melvavik.shared.data.api.refund.RefundInfo;

public class FragmentRefundBindingSw600dpImpl extends FragmentRefundBinding {

    /**
     * Slots 6 to 8 are the card container, the login container and the error text, found by id.
     * Slots 1 to 5 hold the tagged input, password field, checkbox, progress bar and refund
     * button, in that order.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();

    static {
        sViewsWithIds.put(R.id.login_card_container, 6);
        sViewsWithIds.put(R.id.login_container, 7);
        sViewsWithIds.put(R.id.error, 8);
    }

    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentRefundBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots, 0 to 8; slot 0 is the root ConstraintLayout.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private FragmentRefundBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The progress bar is in slot 4 and the refund button in slot 5, so the casts must match
        // this layout's slot order or they throw ClassCastException. The 1 declares the single
        // observed local field.
        super(bindingComponent, root, 1
                , (android.widget.TextView) bindings[8]
                , (androidx.appcompat.widget.AppCompatEditText) bindings[1]
                , (android.widget.LinearLayout) bindings[6]
                , (android.widget.LinearLayout) bindings[7]
                , (androidx.appcompat.widget.AppCompatEditText) bindings[2]
                , (android.widget.ProgressBar) bindings[4]
                , (android.widget.TextView) bindings[5]
                , (android.widget.CheckBox) bindings[3]
        );
        this.input.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.passwordInput.setTag(null);
        this.progressBar.setTag(null);
        this.refundButton.setTag(null);
        this.rememberMeCheckbox.setTag(null);
        // Ties the root to this binding before invalidateAll requests the first bind.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * Reports true while any of the three bits, or the all-ones start value, remains set.
     */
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
     * Returns false for any id other than BR.viewModel, so the caller can tell that the variable
     * was not taken.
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
     * Stores the model before raising bit 0x2, so the next executeBindings reads the new model.
     * notifyPropertyChanged tells observers of the bindable viewModel property about the change.
     */
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the refunded LiveData registered in executeBindings; any other field id
        // triggers no rebind.
        switch (localFieldId) {
            case 0:
                return onChangeViewModelRefunded((LiveData<ViewState<RefundInfo>>) object, fieldId);
        }
        return false;
    }

    /**
     * Reacts only to a whole-value change (BR._all), marking bit 0x1 and returning true so the
     * base class schedules a rebind.
     */
    private boolean onChangeViewModelRefunded(LiveData<ViewState<RefundInfo>> ViewModelRefunded, int fieldId) {
        if (fieldId == BR._all) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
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
        boolean viewModelIsLoadingJavaLangObjectNull = false;
        boolean viewModelIsNotLoading = false;
        LiveData<ViewState<RefundInfo>> viewModelRefunded = null;
        ViewState<RefundInfo> viewModelRefundedGetValue = null;
        ViewState.Status viewModelRefundedGetValueStatus = null;
        RefundViewModel viewModel = mViewModel;

        // The mask 0x7 spans all three dirty bits, so any recorded change recomputes the state and
        // rewrites every bound view.
        if ((dirtyFlags & 0x7L) != 0) {
            if (viewModel != null) {
                viewModelRefunded = viewModel.refunded();
            }
            // observe the refund state so the views rebind when it changes
            updateLiveDataRegistration(0, viewModelRefunded);

            if (viewModelRefunded != null) {
                viewModelRefundedGetValue = viewModelRefunded.getValue();
            }
            // With a null model, LiveData or value, the status stays null, and null does not equal
            // LOADING, so the inputs stay enabled.
            if ((viewModelRefundedGetValue) != (null)) {
                viewModelRefundedGetValueStatus = viewModelRefundedGetValue.getStatus();
            }
            viewModelIsLoadingJavaLangObjectNull = viewModelRefundedGetValueStatus == ViewState.Status.LOADING;
            viewModelIsNotLoading = !viewModelIsLoadingJavaLangObjectNull;
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.input.setEnabled(viewModelIsNotLoading);
            this.passwordInput.setEnabled(viewModelIsNotLoading);
            ViewBinding.setVisibility(this.progressBar, viewModelIsLoadingJavaLangObjectNull);
            this.refundButton.setEnabled(viewModelIsNotLoading);
            this.rememberMeCheckbox.setEnabled(viewModelIsNotLoading);
        }
    }
    /**
     * The initial all-ones value is replaced by 0x4 in the constructor's invalidateAll.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
}
