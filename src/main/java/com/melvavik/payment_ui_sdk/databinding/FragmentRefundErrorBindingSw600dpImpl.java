/*
 * Drives the 600dp-smallest-width refund error layout using the same dirty-bit scheme and the same
 * derivations as FragmentRefundErrorBindingImpl. setError, setViewModel and the error's property
 * notifications OR bits into mDirtyFlags and request a rebind. executeBindings then consumes the
 * mask and updates only the views whose inputs changed. This layout differs in keeping its root
 * ConstraintLayout privately and in placing its error image in a different constructor position.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentRefundErrorBindingSw600dpImpl extends FragmentRefundErrorBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.image_centre_guideline, 7);
        // The guideline and button container carry no expressions and are found by ID into slots 7
        // and 8; the other slots, 0 to 6, hold the bound views.
        sViewsWithIds.put(R.id.button_container, 8);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentRefundErrorBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    /**
     * This layout fills the second and sixth view positions with null; its root from slot 0 is
     * held in mboundView0 instead, and its image from slot 1 goes to errorImage.
     */
    private FragmentRefundErrorBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , null
            , (android.widget.TextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , null
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            );
        this.description.setTag(null);
        this.errorImage.setTag(null);
        this.link.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.receiptButton.setTag(null);
        this.retryButton.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // The first full bind is queued here; the initial all-ones mask keeps hasPendingBindings
        // true until it runs.
        invalidateAll();
    }

    /**
     * The mask is overwritten with 0x10, which every guard in executeBindings includes, so the
     * next pass rebuilds every view whatever was pending.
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
     * Unknown variable ids leave everything unchanged and return false.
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
     * Replacing the view model sets 0x2 without registering an observer, so changes inside the
     * model go unnoticed until something else triggers a rebind.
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
     * Observation of the previous error in slot 0 is replaced by the new one, so its notifications
     * flow through onFieldChange to onChangeError.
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
     * Notifications for properties other than the whole object, type or error text return false
     * and leave the mask unchanged.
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

    @Override
    protected void executeBindings() {
        // The dirty bits are read and zeroed in one synchronized block, so a setter that runs
        // meanwhile marks a new pass instead of having its bit erased.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Both variables are copied to locals once, so every derivation in this pass sees the same
        // pair.
        com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel viewModel = mViewModel;
        com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding error = mError;
        com.melvavik.payment_ui_sdk.screens.error.data.ErrorType type = null;
        java.lang.String errorText = null;
        boolean isTransactionError = false;
        boolean notTransactionError = false;
        boolean hasReceiptCategory = false;
        boolean noReceiptCategory = false;
        boolean isReceiptIconVisible = false;
        boolean showReceiptButton = false;
        android.graphics.drawable.Drawable optionalDrawable = null;
        android.graphics.drawable.Drawable retryButtonBackground = null;
        int retryButtonTextColor = 0;

        if ((dirtyFlags & 0x1fL) != 0) {


            // A view-model-only change (0x2) is outside 0x1d, so the type and text are not
            // re-read.
            if ((dirtyFlags & 0x1dL) != 0) {

                    if (error != null) {
                        // read error.type
                        type = error.getType();
                        // read error.error
                        errorText = error.getError();
                    }
            }
            if ((dirtyFlags & 0x13L) != 0) {

                    if (error != null) {
                        // read error.transactionError
                        isTransactionError = error.isTransactionError();
                    }
                if((dirtyFlags & 0x13L) != 0) {
                    if(isTransactionError) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }
                    // read !error.transactionError
                    notTransactionError = !isTransactionError;
                // A non-transaction error, including a missing error, sets 0x100 and 0x40000; a
                // transaction error sets 0x80 and 0x20000 instead, and those two bits gate the
                // drawable and color choices below.
                if((dirtyFlags & 0x13L) != 0) {
                    if(notTransactionError) {
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                            dirtyFlags |= 0x20000L;
                    }
                }
                if((dirtyFlags & 0x20080L) != 0) {
                    if(isTransactionError) {
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x800L;
                    }
                }
            }
        }
        // Receipt support is queried only when 0x40 or 0x1000 marks a transaction error; a null
        // view model leaves it false.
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
        // When none of 0x13 is set, the value is forced to false, but the receipt-button write
        // below is skipped in that case anyway.
        if ((dirtyFlags & 0x13L) != 0) {

                // read error.transactionError && viewModel.hasSupportedReceiptTypes()
                hasReceiptCategory = isTransactionError && hasReceiptCategory;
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
        if ((dirtyFlags & 0x20080L) != 0) {

                // read error.transactionError && !viewModel.hasSupportedReceiptTypes()
                noReceiptCategory = isTransactionError && noReceiptCategory;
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
                    // Example: a transaction error whose view model reports no supported receipt
                    // types picks the outlined drawable; with support it picks the filled one.
                    optionalDrawable = ((noReceiptCategory) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(retryButton.getContext(),R.drawable.rounded_outline_button_states)) : (androidx.appcompat.content.res.AppCompatResources.getDrawable(retryButton.getContext(),R.drawable.rounded_button_states)));
                }
                if((dirtyFlags & 0x20000L) != 0) {
                    retryButtonTextColor = ((noReceiptCategory) ? (getColorFromResource(retryButton, R.color.color_secondary)) : (getColorFromResource(retryButton, android.R.color.white)));
                }
        }
        // A non-transaction error overrides both the drawable and the text color with the filled
        // background and white.
        if ((dirtyFlags & 0x13L) != 0) {

                // read !error.transactionError ? @drawable/rounded_button_states : optionalDrawable
                retryButtonBackground = ((notTransactionError) ? (androidx.appcompat.content.res.AppCompatResources.getDrawable(retryButton.getContext(),R.drawable.rounded_button_states)) : (optionalDrawable));
                if (notTransactionError) {
                        retryButtonTextColor = getColorFromResource(retryButton, android.R.color.white);
                }
        }
        // receiptViewable is read only after hasReceiptCategory passed, so a null error or
        // unsupported types never reach this read.
        if ((dirtyFlags & 0x4000L) != 0) {

                if (error != null) {
                    // read error.receiptViewable
                    isReceiptIconVisible = error.isReceiptViewable();
                }
        }
        if ((dirtyFlags & 0x13L) != 0) {

                // read hasReceiptCategory && isReceiptIconVisible
                showReceiptButton = ((hasReceiptCategory) && (isReceiptIconVisible));
        }

        // Every change except a view-model-only one refreshes the description, including a
        // text-only notification (0x8).
        if ((dirtyFlags & 0x1dL) != 0) {

            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorDescription(this.description, errorText, type);
        }
        // Type-driven views skip the text bit 0x8, so changing only the error text leaves the
        // title, image, link and button untouched.
        if ((dirtyFlags & 0x15L) != 0) {

            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorImage(this.errorImage, type);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorLink(this.link, type);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorButton(this.retryButton, type);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorTitle(this.title, type);
        }
        // The receipt visibility and retry styling all depend on transaction state and receipt
        // support, hence the shared 0x13 guard.
        if ((dirtyFlags & 0x13L) != 0) {

            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.receiptButton, showReceiptButton);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.retryButton, retryButtonBackground);
            this.retryButton.setTextColor(retryButtonTextColor);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
