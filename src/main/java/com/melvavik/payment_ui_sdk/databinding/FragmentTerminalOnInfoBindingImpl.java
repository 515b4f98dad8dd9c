/*
 * Binds the terminal-on info layout to a TerminalViewModel. The constructor maps the inflated
 * views into slots and calls invalidateAll to schedule the first pass. setViewModel and
 * invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings takes and clears
 * those bits under the instance lock and, if either bit is set, reads the model's terminal type
 * and hands it to TerminalViewBinding for the description and the image. No observers are
 * registered, so a change inside the model reaches the views only through another setViewModel or
 * invalidateAll call.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel;

public class FragmentTerminalOnInfoBindingImpl extends FragmentTerminalOnInfoBinding  {

    /**
     * Lists views that have ids but no expressions, keyed by id and mapped to their slot in the
     * bindings array. The root, image and description fill slots 0 to 2 without an entry here.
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

    public FragmentTerminalOnInfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The count of 7 covers slots 0 to 6, which the private constructor reads.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }
    private FragmentTerminalOnInfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields are passed because this layout observes nothing, which matches
        // onFieldChange returning false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.Guideline) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.TextView) bindings[5]
            );
        // Clears the marker tags on the views that expressions write to, along with the root.
        this.description.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.terminalImage.setTag(null);
        setRootTag(root);
        // The first pass must run even before any model is set, in which case both adapters
        // receive a null terminal type.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns instead of OR-ing because bit 0x2 alone passes the 0x3 test, and
                // executeBindings rereads the model either way.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any non-zero bit counts as pending, including the all-ones starting value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only the viewModel id is accepted; any other id returns false and the value is not cast.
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
        // Notifies observers of this binding's viewModel property, then schedules executeBindings.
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
            // Reading and zeroing the flags in one locked step means that a setViewModel arriving
            // mid-pass sets fresh bits and gets its own pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType viewModelTerminalType = null;
        com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel = mViewModel;

        // The mask 0x3 combines the model bit and the invalidate bit. For example, after
        // setViewModel the flags are 0x1, 0x1 & 0x3 = 0x1, and both views are rebound.
        if ((dirtyFlags & 0x3L) != 0) {



                // A null model leaves the terminal type null, and that null still reaches both
                // adapters.
                if (viewModel != null) {
                    // read viewModel.terminalType
                    viewModelTerminalType = viewModel.getTerminalType();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The description and the image are both derived from the same terminal type read in
            // this pass.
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
