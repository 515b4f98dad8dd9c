/*
 * Keeps the print view model and goes through the usual dirty-flag cycle without touching any
 * view. Setting the model or invalidating sets a bit and requests a rebind. executeBindings only
 * clears the bits. With no observed fields, onFieldChange accepts no change.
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

/**
 * Stores the print view model. The layout shows fixed text and a spinner, so nothing is bound.
 */
public class FragmentPrintBindingImpl extends FragmentPrintBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // No view ids are needed, so mapBindings is asked for one slot, the root.
        sViewsWithIds = null;
    }
    @NonNull
    private final android.view.View mboundView0;

    public FragmentPrintBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private FragmentPrintBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0, as nothing is observed.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is the everything bit; it only matters to hasPendingBindings, since
                // executeBindings tests no bits.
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only viewModel is handled; other ids return false, and a value of another type fails the
        // cast.
        if (BR.viewModel == variableId) {
            setViewModel((com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Sets 0x1 and notifies BR.viewModel so outside listeners see the change, though the
            // pass that follows changes no view.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are registered, so every change is refused.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Clearing the flags is all the pass does, and it makes hasPendingBindings false
            // again.
            mDirtyFlags = 0;
        }

    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
