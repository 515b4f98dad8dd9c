/*
 * Turns a ReceiptCell into the state of one receipt row that has an input field. Each pass reads
 * the cell's state, label, button text, hint, input type and drawable id. It then sets the send
 * button, container, tick, error text, field, spinner and title from them, mostly through
 * ReceiptViewBinding adapters keyed on the state. setCell sets bit 0 and invalidateAll sets bit 1,
 * and executeBindings runs the whole block when either bit is set.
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
 * Binds a ReceiptCell through ReceiptViewBinding: the field outline, the label colour, the input
 * hint, type and text for the state, the error text, the spinner and tick, and the send button.
 */
public class ItemReceiptInputBindingImpl extends ItemReceiptInputBinding {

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
        sViewsWithIds.put(R.id.error_title, 4);
        sViewsWithIds.put(R.id.input, 5);
        sViewsWithIds.put(R.id.progress, 6);
        // Slots 1 to 7 must line up with the casts in the private constructor; slot 0 is the root,
        // which gives 8.
        sViewsWithIds.put(R.id.title, 7);
    }
    @NonNull
    private final android.view.View mboundView0;

    public ItemReceiptInputBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ItemReceiptInputBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[5]
            , (android.widget.ProgressBar) bindings[6]
            , (android.widget.TextView) bindings[7]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the mask with the refresh bit. A pending bit 0 is dropped, but the
                // refresh applies the same values.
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
        // Returns false for other ids; a value that is not a ReceiptCell fails the cast.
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
            // Guarded by the lock that executeBindings uses, so a change made during a pass
            // survives for the next one.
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
        com.melvavik.payment_ui_sdk.data.enums.ReceiptState cellState = null;
        java.lang.String cellLabelText = null;
        java.lang.String cellButtonText = null;
        android.graphics.drawable.Drawable cellDrawable = null;
        java.lang.String cellHintText = null;
        // 0 means the cell gave no input type, and the check below then keeps the field's current
        // type.
        int cellInputType = 0;
        com.melvavik.payment_ui_sdk.screens.receipt.cells.ReceiptCell cell = mCell;

        // The drawable id is resolved with the title's context, and only for a non-null cell; an
        // id that names no drawable makes AppCompatResources throw.
        if ((dirtyFlags & 0x3L) != 0) {
                if (cell != null) {
                    // read cell.state
                    cellState = cell.getState();
                    // read cell.labelText
                    cellLabelText = cell.getLabelText();
                    // read cell.buttonText
                    cellButtonText = cell.getButtonText();
                    // read cell.hintText
                    cellHintText = cell.getHintText();
                    // read cell.inputType
                    cellInputType = cell.getInputType();
                    // read cell.drawable
                    cellDrawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.title.getContext(), cell.getDrawable());
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.button, cellButtonText);
            // Unlike the plain receipt row, here the button is shown and enabled by two separate
            // state adapters.
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.showReceiptButton(this.button, cellState);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.enableReceiptButton(this.button, cellState);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.setupReceiptInputField(this.cellContainer, cellState);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.showReceiptCompleteIcon(this.completeIcon, cellState);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.setReceiptErrorTextState(this.errorTitle, cellState);
            // A null hint, whether from a null cell or from the cell itself, removes the hint.
            this.input.setHint(cellHintText);
            // Example: if InputType.TYPE_CLASS_PHONE (3) is requested and the field is already at
            // 3, nothing is called; if the field is at TYPE_CLASS_TEXT (1), setInputType(3) runs.
            // Skipping an equal value avoids resetting the keyboard and cursor on each pass.
            if (cellInputType != 0 && this.input.getInputType() != cellInputType) {
                this.input.setInputType(cellInputType);
            }
            // Here the input, not the title, receives setReceiptTextState, with the label text and
            // the state.
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.setReceiptTextState(this.input, cellState, cellLabelText);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.showReceiptProgress(this.progress, cellState);
            androidx.databinding.adapters.TextViewBindingAdapter.setDrawableStart(this.title, cellDrawable);
            // The title takes the label text directly, and receiptLabelColor then colours it by
            // state.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, cellLabelText);
            com.melvavik.payment_ui_sdk.screens.receipt.binding.ReceiptViewBinding.receiptLabelColor(this.title, cellState);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cell
        flag 1 (0x2L): null
    flag mapping end*/
}
