/*
 * Binds a carousel card from one cell. setCell stores the cell, sets bit 0x1 and schedules a
 * rebind; executeBindings then reads focused, image and title from the cell and pushes all three
 * to the views whenever bit 0x1 or the invalidate-all bit 0x2 is set. The cell is not registered
 * as an observed object, so the card refreshes only when setCell or invalidateAll runs.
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
 * Shows the cell's image and title, and dims the card unless the cell is the focused one.
 */
public class ItemTerminalSelectionCardBindingImpl extends ItemTerminalSelectionCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The root takes index 0, so the image and title take indexes 1 and 2, matching the casts
        // in the private constructor.
        sViewsWithIds.put(R.id.terminal_image, 1);
        sViewsWithIds.put(R.id.title, 2);
    }

    public ItemTerminalSelectionCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemTerminalSelectionCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local field slots, since nothing is observed; bindings[0] is the root and becomes
        // rootContainer.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Removes the lookup tag from the root once the views are mapped; setRootTag then stores
        // this binding on the root.
        this.rootContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any pending bits with the invalidate-all bit, which alone passes the
                // 0x3 test below.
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
        if (BR.cell == variableId) {
            setCell((com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCell(@Nullable com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell Cell) {
        this.mCell = Cell;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.cell);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // There are no observed fields, so no change callback can mark this card dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are what a null cell binds: not focused, image resource 0 and a null
        // title.
        boolean cellFocused = false;
        int cellImage = 0;
        java.lang.String cellTitle = null;
        com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell cell = mCell;

        // 0x3 covers a new cell and invalidate-all; both lead to the same full update of the three
        // views.
        if ((dirtyFlags & 0x3L) != 0) {
                if (cell != null) {
                    // read cell.focused
                    cellFocused = cell.getFocused();
                    // read cell.image
                    cellImage = cell.getImage();
                    // read cell.title
                    cellTitle = cell.getTitle();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // All three adapters run together, so any cell change resets focus, image and title
            // even when only one of them differs.
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setFocused(this.rootContainer, cellFocused);
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setImageResource(this.terminalImage, cellImage);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, cellTitle);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cell
        flag 1 (0x2L): null
    flag mapping end*/
}
