/*
 * Binds the refund error screen's views to an ErrorBinding and a RefundViewModel, and rebinds only
 * what changed by tracking changes in a bit mask. Setters and the error's property notifications
 * OR bits into mDirtyFlags: 0x1 error replaced, 0x2 view model replaced, 0x4 type changed, 0x8
 * error text changed and 0x10 full invalidation. Each then requests a rebind. executeBindings
 * later takes and clears that mask, derives values and writes them to the views. The error's type
 * and text drive the title, image, link, retry button and description, while transaction-error
 * state and the view model's receipt support drive the retry button style and the receipt button's
 * visibility.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentRefundErrorBindingImpl extends FragmentRefundErrorBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are no included layouts; the two views without expressions get fixed slots 7 and 8
        // in the nine-slot array that mapBindings fills, and the constructor reads the bound views
        // from slots 0 to 6.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_centre_guideline, 7);
        sViewsWithIds.put(R.id.button_container, 8);
    }

    public FragmentRefundErrorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    /**
     * A local field count of 1 matches the single observed object, the error in slot 0; the fourth
     * view position is null because this layout supplies nothing for it.
     */
    private FragmentRefundErrorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            , null
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            );
        this.contentContainer.setTag(null);
        this.description.setTag(null);
        this.imgRefundUnsuccessful.setTag(null);
        this.link.setTag(null);
        this.receiptButton.setTag(null);
        this.retryButton.setTag(null);
        this.title.setTag(null);
        // setRootTag links the root view back to this binding so DataBindingUtil can find it from
        // the view.
        setRootTag(root);
        // Queues the first full bind; the mask starts at all ones, so hasPendingBindings reports
        // true until that pass runs.
        invalidateAll();
    }

    /**
     * This assigns 0x10 rather than ORing it, and 0x10 lies inside every guard executeBindings
     * tests (0x1f, 0x1d, 0x15, 0x13), so the next pass recomputes every view.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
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

    /**
     * Returns false for ids this layout does not declare, so callers can tell the value was
     * ignored; a value of the wrong type fails the cast with ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel) variable);
        }
        else if (BR.error == variableId) {
            setError((com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The view model is stored and marked with 0x2 but is not registered for notifications, so
     * state changing inside it appears only on a later rebind.
     */
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }
    /**
     * updateRegistration moves the observation in local slot 0 to the new error, so its property
     * notifications arrive through onFieldChange; with null the views receive null type and text.
     */
    public void setError(@Nullable com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding Error) {
        updateRegistration(0, Error);
        this.mError = Error;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.error);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeError((com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding) object, fieldId);
        }
        return false;
    }
    /**
     * BR._all counts as a replaced error (0x1), type maps to 0x4 and error text to 0x8; any other
     * property returns false and schedules nothing.
     */
    private boolean onChangeError(com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding Error, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == BR.type) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.error) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    /**
     * Snapshotting and clearing the mask under the lock means changes that arrive during this pass
     * set fresh bits for a later pass instead of being lost.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel viewModel = mViewModel;
        com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding error = mError;
        com.melvavik.payment_ui_sdk.screens.error.data.ErrorType type = null;
        java.lang.String errorText = null;
        boolean isTransactionError1 = false;
        boolean isTransactionError2 = false;
        boolean hasReceiptCategory = false;
        boolean noReceiptCategory = false;
        boolean isReceiptIconVisible = false;
        boolean showReceiptButton = false;
        android.graphics.drawable.Drawable optionalDrawable = null;
        android.graphics.drawable.Drawable retryButtonBackground = null;
        int retryButtonTextColor = 0;

        if ((dirtyFlags & 0x1fL) != 0) {


            if ((dirtyFlags & 0x1dL) != 0) {

                    if (error != null) {
                        // read error.type
                        type = error.getType();
                        // read error.error
                        errorText = error.getError();
                    }
            }
            // 0x13 covers error replaced, view model replaced or full invalidation, so a type or
            // text notification alone never restyles the retry button or the receipt button.
            if ((dirtyFlags & 0x13L) != 0) {

                    if (error != null) {
                        // read error.transactionError
                        isTransactionError1 = error.isTransactionError();
                    }
                // Bits from 0x20 upward are local to this pass and record which branch each
                // condition took, so later steps evaluate only the operands they need; a
                // transaction error sets 0x40, 0x80, 0x20000 and 0x1000.
                if((dirtyFlags & 0x13L) != 0) {
                    if(isTransactionError1) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
                    // read !error.transactionError
                    isTransactionError2 = !isTransactionError1;
                if((dirtyFlags & 0x13L) != 0) {
                    if(isTransactionError2) {
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x20000L;
                    }
                }
                if((dirtyFlags & 0x20080L) != 0) {
                    if(isTransactionError1) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
            }
        }
        // Only a transaction error sets 0x40 or 0x1000, so the view model is asked only then, and
        // a null view model counts as having no supported receipt types.
        if ((dirtyFlags & 0x1040L) != 0) {


                if (viewModel != null) {
                    // read viewModel.hasSupportedReceiptTypes()
                    hasReceiptCategory = viewModel.hasSupportedReceiptTypes();
                }
                if((dirtyFlags & 0x1000L) != 0) {
                    // read !viewModel.hasSupportedReceiptTypes()
                    noReceiptCategory = !hasReceiptCategory;
                }
        }
        // The value is true only for a transaction error with supported receipt types, and bit
        // 0x4000 then permits the receiptViewable read.
        if ((dirtyFlags & 0x13L) != 0) {

                // read error.transactionError && viewModel.hasSupportedReceiptTypes()
                hasReceiptCategory = isTransactionError1 && hasReceiptCategory;
                if(hasReceiptCategory) {
                        dirtyFlags |= 0x4000L;
                }
                else {
                        dirtyFlags |= 0x2000L;
                }
        }
        else {
                hasReceiptCategory = false;
        }
        // This runs only for transaction errors: with no supported receipt types,
        // noReceiptCategory is true, giving the outlined background and color_secondary text;
        // otherwise the button gets the filled background and white text.
        if ((dirtyFlags & 0x20080L) != 0) {

                // read error.transactionError && !viewModel.hasSupportedReceiptTypes()
                noReceiptCategory = isTransactionError1 && noReceiptCategory;
                if((dirtyFlags & 0x80L) != 0) {
                    if(noReceiptCategory) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }
                if((dirtyFlags & 0x20000L) != 0) {
                    if(noReceiptCategory) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                if((dirtyFlags & 0x80L) != 0) {
                    optionalDrawable = ((noReceiptCategory) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(retryButton.getContext(),R.drawable.rounded_outline_button_states)) : (androidx.appcompat.content.res.AppCompatResources.getDrawable(retryButton.getContext(),R.drawable.rounded_button_states)));
                }
                if((dirtyFlags & 0x20000L) != 0) {
                    retryButtonTextColor = ((noReceiptCategory) ? (getColorFromResource(retryButton, R.color.color_secondary)) : (getColorFromResource(retryButton, android.R.color.white)));
                }
        }
        // A non-transaction error, including a null error, always gets the filled background and
        // white text.
        if ((dirtyFlags & 0x13L) != 0) {

                // read !error.transactionError ? @drawable/rounded_button_states : optionalDrawable
                retryButtonBackground = ((isTransactionError2) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(retryButton.getContext(),R.drawable.rounded_button_states)) : (optionalDrawable));
                if (isTransactionError2) {
                        retryButtonTextColor = getColorFromResource(retryButton, android.R.color.white);
                }
        }
        if ((dirtyFlags & 0x4000L) != 0) {

                if (error != null) {
                    // read error.receiptViewable
                    isReceiptIconVisible = error.isReceiptViewable();
                }
        }
        // For example, a transaction error with supported types and receiptViewable true shows the
        // receipt button; if any one of them is false it is hidden.
        if ((dirtyFlags & 0x13L) != 0) {

                // read hasReceiptCategory && isReceiptIconVisible
                showReceiptButton = ((hasReceiptCategory) && (isReceiptIconVisible));
        }

        if ((dirtyFlags & 0x1dL) != 0) {

            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorDescription(this.description, errorText, type);
        }
        // 0x15 omits the text bit 0x8, so a text-only notification refreshes just the description.
        if ((dirtyFlags & 0x15L) != 0) {

            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorImage(this.imgRefundUnsuccessful, type);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorLink(this.link, type);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorButton(this.retryButton, type);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorTitle(this.title, type);
        }
        if ((dirtyFlags & 0x13L) != 0) {

            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.receiptButton, showReceiptButton);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.retryButton, retryButtonBackground);
            this.retryButton.setTextColor(retryButtonTextColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
