/*
 * Binds the phone refund form to a RefundViewModel. The constructor resolves the layout's views
 * into a slot array, hands them to FragmentRefundBinding, and schedules a first bind. Setting the
 * view model, or a change in its refunded LiveData, sets a bit in mDirtyFlags and requests a
 * rebind. executeBindings then takes and clears those bits under the instance lock and reads the
 * current ViewState status. It enables the two inputs, checkbox and refund button only when that
 * status is not LOADING, and the progress bar gets the opposite flag.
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

public class FragmentRefundBindingImpl extends FragmentRefundBinding {

    /**
     * Holds the slot numbers for views found by id rather than by binding tag. Slots 6 and 7 hold
     * the container and error text, slots 1 to 5 hold the tagged views, and slot 0 holds the root.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.login_container, 6);
        sViewsWithIds.put(R.id.error, 7);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public FragmentRefundBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight slots, 0 to 7, one for each view the binding keeps; the private constructor casts
        // each slot to its view type.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
    }
    private FragmentRefundBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields, only the refunded LiveData as field 0. The
        // null fills a base-class view slot that this layout does not supply. A slot holding
        // another view type throws ClassCastException here.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[1]
            , null
            , (android.widget.LinearLayout) bindings[6]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[2]
            , (android.widget.ProgressBar) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (android.widget.CheckBox) bindings[3]
            );
        this.input.setTag(null);
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.passwordInput.setTag(null);
        this.progressBar.setTag(null);
        this.refundButton.setTag(null);
        this.rememberMeCheckbox.setTag(null);
        // Links the root view to this binding; invalidateAll then makes the first executeBindings
        // apply the initial state.
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Overwrites rather than ORs the flags with 0x4, the full-rebind bit, which passes the 0x7
     * test in executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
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
     * Only BR.viewModel is accepted; any other id changes nothing and returns false. A value that
     * is not a RefundViewModel throws ClassCastException.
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
     * Bit 0x2 records a new view model, and null is allowed: it binds as not loading.
     */
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelRefunded((LiveData<ViewState<RefundInfo>>) object, fieldId);
        }
        return false;
    }
    /**
     * Only a BR._all change sets bit 0x1 and returns true, which makes the base class schedule
     * executeBindings.
     */
    private boolean onChangeViewModelRefunded(LiveData<ViewState<RefundInfo>> ViewModelRefunded, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking and zeroing the flags under the lock means a change that arrives during the view
        // updates sets fresh bits and gets a later pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelIsLoadingJavaLangObjectNull = false;
        boolean viewModelIsNotLoading = false;
        LiveData<ViewState<RefundInfo>> viewModelRefunded = null;
        ViewState<RefundInfo> viewModelRefundedGetValue = null;
        ViewState.Status viewModelRefundedGetValueStatus = null;
        RefundViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x7L) != 0) {
                if (viewModel != null) {
                    viewModelRefunded = viewModel.refunded();
                }
                // observe the refund state so the views rebind when it changes
                updateLiveDataRegistration(0, viewModelRefunded);

                if (viewModelRefunded != null) {
                    viewModelRefundedGetValue = viewModelRefunded.getValue();
                }
                // A null view model, LiveData or value leaves the status null, which counts as not
                // loading. For example, before any value is posted, the inputs are enabled and the
                // progress flag is false.
                if((viewModelRefundedGetValue) != (null)) {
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
     * All bits are set until the constructor's invalidateAll narrows them to 0x4.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
