/*
 * Binds a reader row. Each setter stores its variable, sets a dirty bit and schedules a rebind;
 * executeBindings later copies and clears the bits under the lock and updates only the views whose
 * bits are set. The terminal is registered as observed object 0, so property changes on it come
 * back through onFieldChange, which maps name and serial number changes to their own bits. Bit
 * 0x10 means everything is stale; invalidateAll sets it, and the constructor calls invalidateAll
 * so that the first pass binds every view.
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
 * Shows the terminal's name and serial number and checks the radio button when selected. The
 * terminal is observed (local field 0), so a renamed terminal updates the row.
 */
public class ItemTerminalBindingImpl extends ItemTerminalBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Indexes 1 and 2 must match the casts of bindings[1] and bindings[2] in the private
        // constructor; index 0 is the root.
        sViewsWithIds.put(R.id.terminal_name, 1);
        sViewsWithIds.put(R.id.terminal_selected, 2);
    }
    @NonNull
    private final android.view.View mboundView0;

    public ItemTerminalBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Finds the root and the two views with ids and returns them in an array of three, with
        // the root at index 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemTerminalBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field slot, used for the observed terminal.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (android.widget.CompoundButton) bindings[2]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        // Removes the lookup tag from the root once the views are mapped; setRootTag then stores
        // this binding on the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, dropping other pending bits, because 0x10 alone
                // passes both tests in executeBindings.
                mDirtyFlags = 0x10L;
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
        if (BR.terminal == variableId) {
            setTerminal((com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding) variable);
        }
        else if (BR.selected == variableId) {
            // A null Boolean unboxes to false, so clearing this variable unchecks the button.
            setSelected(safeUnbox((java.lang.Boolean) variable));
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTerminal(@Nullable com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding Terminal) {
        // Moves the listener from the previous terminal to the new one, so only the current
        // terminal's changes mark this row dirty.
        updateRegistration(0, Terminal);
        this.mTerminal = Terminal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.terminal);
        super.requestRebind();
    }

    @Override
    public void setSelected(boolean Selected) {
        this.mSelected = Selected;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.selected);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the only one; any other slot returns false, so no rebind is requested.
        switch (localFieldId) {
            case 0 :
                return onChangeTerminal((com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTerminal(com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding Terminal, int fieldId) {
        // BR._all means the whole object changed, so it is handled like a newly set terminal.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.name) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.serialNumber) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // Changes to other terminal properties are ignored because no view shows them.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Because the bits are taken and cleared inside the lock, a change that arrives while
            // the views are updated sets fresh bits and gets its own pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding terminal = mTerminal;
        boolean selected = mSelected;

        // 0x1d covers terminal, name, serial number and invalidate-all. For example, after only
        // setSelected(true) the bits are 0x2, this test fails, and the name is not rebound.
        if ((dirtyFlags & 0x1dL) != 0) {
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalName(this.terminalName, terminal);
        }
        // 0x12 covers selected or invalidate-all.
        if ((dirtyFlags & 0x12L) != 0) {
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.terminalSelected, selected);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): terminal
        flag 1 (0x2L): selected
        flag 2 (0x4L): terminal.name
        flag 3 (0x8L): terminal.serialNumber
        flag 4 (0x10L): null
    flag mapping end*/
}
