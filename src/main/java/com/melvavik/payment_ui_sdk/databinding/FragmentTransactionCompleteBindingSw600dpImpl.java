/*
 * Binds the layout-sw600dp transaction-complete layout to a TransactionViewModel. It shows the
 * amount taken from the view model's transaction LiveData, and it hides the done button when the
 * view model reports supported receipt types. Changes arrive three ways: setViewModel sets flag
 * 0x4, the observed LiveData (local field 0) sets 0x1, and the observed ATransactionBinding (local
 * field 1) sets 0x2, 0x8 or 0x10 depending on the property. Each path only sets bits in
 * mDirtyFlags and asks for a rebind. executeBindings later takes the bits under the lock and
 * writes only the views whose masks match. Until a view model is set, the amount is bound with
 * nulls and the done button stays visible.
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
 * Same bindings as FragmentTransactionCompleteBindingImpl for the layout-sw600dp copy of the
 * layout.
 */
public class FragmentTransactionCompleteBindingSw600dpImpl extends FragmentTransactionCompleteBinding {

    /**
     * There are no included layouts, so mapBindings receives null here.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the array that mapBindings fills. Slot 0 is the root,
        // which is why the ids start at 1 and the constructor asks for six slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.amount, 1);
        sViewsWithIds.put(R.id.done_button, 2);
        sViewsWithIds.put(R.id.image_centre_guideline, 3);
        sViewsWithIds.put(R.id.success_animation, 4);
        sViewsWithIds.put(R.id.title, 5);
    }

    public FragmentTransactionCompleteBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentTransactionCompleteBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observed local fields: slot 0 holds the transaction LiveData and
        // slot 1 its data object, and these are the ids onFieldChange switches on. The casts
        // follow the slot numbers put into sViewsWithIds, so changing one means changing the
        // other.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.Guideline) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (com.airbnb.lottie.LottieAnimationView) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        // Clears the tag that mapBindings used to find the root, then tags the root with this
        // binding so the binding can be looked up from the view.
        this.mainContainer.setTag(null);
        setRootTag(root);
        // Replaces the all-bits start value of mDirtyFlags with the single full-refresh flag and
        // schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x20 is flag 5, which belongs to no variable. It lies inside both masks in
                // executeBindings (0x3f and 0x24), so this one bit makes every view be rebound.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any flag is still waiting for the next executeBindings pass.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the viewModel variable is known here; any other id returns false and changes
        // nothing.
        if (BR.viewModel == variableId) {
            setViewModel((com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Flag 0x4 falls inside both masks, so a new view model refreshes both the amount and
            // the done button.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns true only for a change this binding cares about, after setting that change's
        // flag. Local ids other than 0 and 1 fall through to false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTransaction((androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>>) object, fieldId);
            case 1 :
                return onChangeViewModelTransactionData((com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelTransaction(androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>> ViewModelTransaction, int fieldId) {
        // A LiveData reports only BR._all, meaning its value changed; any other id is ignored.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelTransactionData(com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding ViewModelTransactionData, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.totalInCents) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == BR.currency) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Takes and clears the flags under the lock, so bits set by a change that arrives
            // mid-pass are kept for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>> viewModelTransaction = null;
        com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding> viewModelTransactionGetValue = null;
        com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding viewModelTransactionData = null;
        java.lang.Long viewModelTransactionDataTotalInCents = null;
        com.melvavik.ono.common.modules.transaction.enums.OnoCurrency viewModelTransactionDataCurrency = null;
        boolean viewModelHasSupportedReceiptTypes = false;
        com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel viewModel = mViewModel;

        // Mask 0x3f covers flags 0 to 5, so any change rereads the whole chain: view model,
        // transaction, value, data.
        if ((dirtyFlags & 0x3fL) != 0) {
                if (viewModel != null) {
                    // read viewModel.transaction
                    viewModelTransaction = viewModel.getTransaction();
                }
                // Moves the observer in slot 0 to the current LiveData, or drops it when the view
                // model or its transaction is null. Later value changes then reach
                // onChangeViewModelTransaction.
                updateLiveDataRegistration(0, viewModelTransaction);

                if (viewModelTransaction != null) {
                    // read viewModel.transaction.getValue()
                    viewModelTransactionGetValue = viewModelTransaction.getValue();
                }
                // A null LiveData value leaves the data, and with it both amount inputs, null.
                if (viewModelTransactionGetValue != null) {
                    // read viewModel.transaction.getValue().data
                    viewModelTransactionData = viewModelTransactionGetValue.getData();
                }
                // Observes the current data object in slot 1 so its totalInCents and currency
                // changes reach onChangeViewModelTransactionData; a null object removes the old
                // observer.
                updateRegistration(1, viewModelTransactionData);

                if (viewModelTransactionData != null) {
                    // read viewModel.transaction.getValue().data.totalInCents
                    viewModelTransactionDataTotalInCents = viewModelTransactionData.getTotalInCents();
                    // read viewModel.transaction.getValue().data.currency
                    viewModelTransactionDataCurrency = viewModelTransactionData.getCurrency();
                }
        }
        // Mask 0x24 is flags 2 and 5, so the receipt check runs only when the view model itself
        // changed or on a full refresh.
        if ((dirtyFlags & 0x24L) != 0) {
                if (viewModel != null) {
                    // read viewModel.hasSupportedReceiptTypes()
                    viewModelHasSupportedReceiptTypes = viewModel.hasSupportedReceiptTypes();
                }
        }
        if ((dirtyFlags & 0x3fL) != 0) {
            // Receives nulls for both values whenever any link in the chain is null.
            com.melvavik.payment_ui_sdk.screens.transaction.binding.TransactionViewBinding.setCurrencyAmount(this.amount, viewModelTransactionDataTotalInCents, viewModelTransactionDataCurrency);
        }
        if ((dirtyFlags & 0x24L) != 0) {
            // With receipt types the screen goes on to the receipt, so the done button is hidden.
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.doneButton, !viewModelHasSupportedReceiptTypes);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.transaction
        flag 1 (0x2L): viewModel.transaction.getValue().data
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): data.totalInCents
        flag 4 (0x10L): data.currency
        flag 5 (0x20L): null
    flag mapping end*/
}
