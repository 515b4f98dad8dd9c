/*
 * Binds the terminal-on info layout to a TerminalViewModel, using the same slots and dirty bits as
 * FragmentTerminalOnInfoBindingImpl. The constructor maps the views and calls invalidateAll.
 * setViewModel or invalidateAll marks mDirtyFlags and requests a rebind. executeBindings then
 * clears the flags under the lock and pushes the model's terminal type into the description text
 * and the image through TerminalViewBinding. Because nothing is observed, later changes inside the
 * model appear only after setViewModel or invalidateAll is called again.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel;

public class FragmentTerminalOnInfoBindingSw600dpImpl extends FragmentTerminalOnInfoBinding  {

    /**
     * Maps each id-only view, one that no expression touches, to its bindings slot. Slots 0 to 2
     * hold the root, the image and the description, which have no entry here.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.image_top_guideline, 3);
        sViewsWithIds.put(R.id.image_bottom_guideline, 4);
        sViewsWithIds.put(R.id.title, 5);
        sViewsWithIds.put(R.id.card_machine_on_button, 6);
    }
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentTerminalOnInfoBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The value 7 is the size of the bindings array, indexed 0 to 6 below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    private FragmentTerminalOnInfoBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are passed because nothing here is observed, which is why
        // onFieldChange returns false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.Guideline) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.TextView) bindings[5]
            );
        // Removes the marker tags from the root and from the two views that receive bound values.
        this.description.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.terminalImage.setTag(null);
        setRootTag(root);
        // Forces an initial pass, so the description and image are set, from a null terminal type,
        // even if no model is ever supplied.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 on its own satisfies the 0x3 mask in executeBindings, so overwriting the
                // flags loses nothing.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The all-ones starting value also reports pending until the first pass clears it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Any variable id other than viewModel is rejected with false.
        if (BR.viewModel == variableId) {
            setViewModel((TerminalViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(TerminalViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Fires a property change for viewModel before scheduling the rebind that applies it.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are snapshotted and reset together under the lock, so a setViewModel call
            // made during this pass sets new bits and triggers its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType viewModelTerminalType = null;
        com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel = mViewModel;

        // The test passes if the model bit 0x1 or the invalidate bit 0x2 is set. For example,
        // invalidateAll leaves 0x2, and 0x2 & 0x3 is non-zero.
        if ((dirtyFlags & 0x3L) != 0) {



                // Without a model the terminal type stays null and is passed on as null.
                if (viewModel != null) {
                    // read viewModel.terminalType
                    viewModelTerminalType = viewModel.getTerminalType();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // Both adapter calls use the single terminal type value read above.
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalSelectionDescription(this.description, viewModelTerminalType);
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalImage(this.terminalImage, viewModelTerminalType);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel
        flag 1 (0x2L): null
    flag mapping end*/
}
