/*
 * Binds the sw600dp variant of the terminal-tip layout: the view model's terminal type goes to the
 * binding adapter that chooses the image. Setting the model or invalidating raises a bit in
 * mDirtyFlags under a lock and requests a rebind. executeBindings then consumes the bits and
 * refreshes the image if any of them is set. The terminal type is read but not observed, so it
 * changes on screen only after the variable is set again or the binding is invalidated.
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
 * Same bindings as FragmentTerminalTipBindingImpl for the layout-sw600dp copy of the layout.
 */
public class FragmentTerminalTipBindingSw600dpImpl extends FragmentTerminalTipBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The image sits in slot 1 of the mapped views and the root in slot 0, which is why
        // mapBindings gets a count of 2.
        sViewsWithIds.put(R.id.terminal_image, 1);
    }
    @NonNull
    private final android.view.View mboundView0;

    public FragmentTerminalTipBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private FragmentTerminalTipBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        // Resets the root's tag after mapping. setRootTag then attaches this binding to the root,
        // and invalidateAll queues the initial bind.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A plain assignment of the full-rebind bit. It lies inside the 0x3 mask that
                // executeBindings checks, so the whole binding runs.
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
        // The only variable this layout knows. Any other id leaves the binding unchanged and
        // returns false.
        if (BR.terminalViewModel == variableId) {
            setTerminalViewModel((com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTerminalViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel TerminalViewModel) {
        this.mTerminalViewModel = TerminalViewModel;
        synchronized(this) {
            // Bit 0x1 marks the model as changed. Both this bit and the rebind request are needed
            // for the image to refresh.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.terminalViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no registered local fields there is nothing to observe, so no change from outside a
        // setter reaches here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and zeroing the flags under the lock lets a concurrent setter's bit survive
            // for the next pass. For example, 0x1 from the setter plus 0x2 from construction gives
            // 0x3, which becomes 0 here.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType terminalViewModelTerminalType = null;
        com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel terminalViewModel = mTerminalViewModel;

        if ((dirtyFlags & 0x3L) != 0) {
                if (terminalViewModel != null) {
                    // read terminalViewModel.terminalType
                    terminalViewModelTerminalType = terminalViewModel.getTerminalType();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // A null model yields a null terminal type here.
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalTipImage(this.terminalImage, terminalViewModelTerminalType);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): terminalViewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
