/*
 * Turns a ReceiptCell into the state of one receipt row. Once per pass, executeBindings reads the
 * cell's state, label, button text and drawable id, and resolves the drawable with the title's
 * context. It then hands each value to a ReceiptViewBinding adapter for the view that value
 * governs. setCell (bit 0) or invalidateAll (bit 1) triggers the pass, since the test is against
 * 0x3. With a null cell, every value passed on is null.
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
 * Binds a ReceiptCell through ReceiptViewBinding: the row outline, the label text and colour for
 * the state, the spinner and tick, and the button text, enabled state and visibility.
 */
public class ItemReceiptBindingImpl extends ItemReceiptBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.button, 1);
        sViewsWithIds.put(R.id.cell_container, 2);
        sViewsWithIds.put(R.id.complete_icon, 3);
        sViewsWithIds.put(R.id.progress, 4);
        // Slots 1 to 5 match the casts in the private constructor, so a change here must change
        // those casts too.
        sViewsWithIds.put(R.id.title, 5);
    }
    @NonNull
    private final android.view.View mboundView0;

    public ItemReceiptBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 6 slots: the root and the five views mapped by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemReceiptBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ProgressBar) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the bit with no variable behind it, which executeBindings treats like a
                // cell change.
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
        // Other ids return false; a value that is not a ReceiptCell fails the cast.
        if (BR.cell == variableId) {
            setCell((com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCell(@Nullable com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell Cell) {
        this.mCell = Cell;
        synchronized(this) {
            // The lock pairs with the take-and-clear in executeBindings, so this bit is not lost
            // in the middle of a pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.cell);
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // All four stay null when the cell is null, so each adapter below is then called with
        // null.
        com.melvavik.payment_ui_sdk.data.enums.ReceiptState cellState = null;
        java.lang.String cellLabelText = null;
        java.lang.String cellButtonText = null;
        android.graphics.drawable.Drawable cellDrawable = null;
        com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell cell = mCell;

        if ((dirtyFlags & 0x3L) != 0) {
                // cell.getDrawable() is a resource id, resolved through AppCompatResources so
                // vector drawables load on any API level. An id that names no drawable throws
                // here.
                if (cell != null) {
                    // read cell.state
                    cellState = cell.getState();
                    // read cell.labelText
                    cellLabelText = cell.getLabelText();
                    // read cell.buttonText
                    cellButtonText = cell.getButtonText();
                    // read cell.drawable
                    cellDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.title.getContext(), cell.getDrawable());
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The button text is set before the state adapters run on the same button.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.button, cellButtonText);
            // setReceiptButtonTextState and showPrintButton both take only the state, so the
            // button's look and visibility follow it without reading the cell again.
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.setReceiptButtonTextState(this.button, cellState);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.showPrintButton(this.button, cellState);
            // The container, tick and spinner each get the same state value, so they change
            // together in one pass.
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.setupPrintReceiptCellContentview(this.cellContainer, cellState);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.showReceiptCompleteIcon(this.completeIcon, cellState);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.showReceiptProgress(this.progress, cellState);
            // The icon goes first, so setReceiptTextState tints it with the label.
            androidx.databinding.adapters.TextViewBindingAdapter.setDrawableStart(this.title, cellDrawable);
            // Receives the label text along with the state; the title's text is set only here.
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.setReceiptTextState(this.title, cellState, cellLabelText);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cell
        flag 1 (0x2L): null
    flag mapping end*/
}
