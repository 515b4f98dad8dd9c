/*
 * Binds the smallest-width 600dp variant of the terminal info layout to a TerminalViewModel. The
 * constructor takes the three views found by mapBindings and marks everything dirty, and
 * setViewModel marks bit 0x1 and requests a rebind. executeBindings clears the flags under the
 * lock. When bit 0x1 or 0x2 was set, it reads terminalType once and passes it to the description,
 * button and image adapters in that order.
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
 * Same bindings as FragmentTerminalInfoBindingImpl for the layout-sw600dp copy of the layout.
 */
public class FragmentTerminalInfoBindingSw600dpImpl extends FragmentTerminalInfoBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.description, 1);
        sViewsWithIds.put(R.id.pairing_info_button, 2);
        sViewsWithIds.put(R.id.terminal_image, 3);
    }
    @NonNull
    private final android.view.View mboundView0;

    public FragmentTerminalInfoBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count of 4 is the root plus the three ids mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private FragmentTerminalInfoBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigned, not ORed: a pending 0x1 is replaced by 0x2, which passes the same 0x3
                // mask.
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
        if (BR.viewModel == variableId) {
            // Any non-null value that is not a TerminalViewModel fails this cast.
            setViewModel((com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel ViewModel) {
        // Stored before the flag is set, so the pass that the rebind triggers reads the new model.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // False because the layout binds no observable fields, so the model's own changes only
        // show after setViewModel or invalidateAll.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Taking and zeroing the flags together keeps a setter on another thread from having
            // its bit erased unseen.
            mDirtyFlags = 0;
        }
        com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType viewModelTerminalType = null;
        com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x3L) != 0) {
                // With no model the type stays null, and the adapters still run and receive null.
                if (viewModel != null) {
                    // read viewModel.terminalType
                    viewModelTerminalType = viewModel.getTerminalType();
                }
        }
        // Same mask as the read above, so the adapters run exactly when terminalType was
        // refreshed. Example: after setViewModel the flags are 0x1, and 0x1 & 0x3 is 1.
        if ((dirtyFlags & 0x3L) != 0) {
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalInfoDescription(this.description, viewModelTerminalType);
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalSelectionCTA(this.pairingInfoButton, viewModelTerminalType);
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalPairingImage(this.terminalImage, viewModelTerminalType);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
