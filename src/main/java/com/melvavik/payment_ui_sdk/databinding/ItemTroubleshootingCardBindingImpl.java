/*
 * Binds a troubleshooting card. setCell stores the cell, sets bit 0x1 and schedules a rebind;
 * executeBindings then reads the description and image from the cell and updates both views when
 * bit 0x1 or the invalidate-all bit 0x2 is set. The cell is not observed, so edits to a cell that
 * is already set appear only after setCell or invalidateAll.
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
 * Shows the cell's image and description.
 */
public class ItemTroubleshootingCardBindingImpl extends ItemTroubleshootingCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // These indexes must match the casts in the private constructor: 1 is the description text
        // view and 2 is the image.
        sViewsWithIds.put(R.id.card_description, 1);
        sViewsWithIds.put(R.id.card_image, 2);
    }
    @NonNull
    private final android.view.View mboundView0;

    public ItemTroubleshootingCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemTroubleshootingCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No local field slots, since the cell is not observed.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        // Removes the lookup tag from the root once the views are mapped; setRootTag then stores
        // this binding on the root so it can be found from the view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning drops other pending bits; 0x2 alone passes the 0x3 test in
                // executeBindings.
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
        // Any other variable id returns false, telling the caller that this layout does not
        // declare it.
        if (BR.cell == variableId) {
            setCell((com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCell(@Nullable com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell Cell) {
        this.mCell = Cell;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.cell);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because no observed objects exist to report changes.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults are bound when the cell is null: a null description and image resource 0.
        java.lang.String cellDescription = null;
        int cellImage = 0;
        com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell cell = mCell;

        // For example, setCell(null) sets 0x1, 0x1 & 0x3 is nonzero, and both views receive the
        // defaults above.
        if ((dirtyFlags & 0x3L) != 0) {
                if (cell != null) {
                    // read cell.description
                    cellDescription = cell.getDescription();
                    // read cell.image
                    cellImage = cell.getImage();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.cardDescription, cellDescription);
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setImageResource(this.cardImage, cellImage);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cell
        flag 1 (0x2L): null
    flag mapping end*/
}
