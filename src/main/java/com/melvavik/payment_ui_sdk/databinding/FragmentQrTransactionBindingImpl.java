/*
 * Keeps the description text of the QR transaction layout in step with the total and currency held
 * by a view model. Setting the view model, an emission from its transaction LiveData, or a change
 * to that data's total or currency each sets a bit in mDirtyFlags and asks for a rebind.
 * executeBindings then takes the bits and follows view model → LiveData → ViewState → data,
 * re-registering observers on the LiveData (slot 0) and on the data (slot 1). It hands total and
 * currency to TransactionViewBinding.setCurrencyAmount, and every read or write of the flags
 * happens under the instance lock.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentQrTransactionBindingImpl extends FragmentQrTransactionBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view with an id to its index in the bindings array. Indices 0 and 1 (the root
        // layout and description) are found through their binding tags instead, so this numbering
        // starts at 2.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.qr_image, 2);
        sViewsWithIds.put(R.id.progressBar, 3);
        sViewsWithIds.put(R.id.code, 4);
        sViewsWithIds.put(R.id.title, 5);
        sViewsWithIds.put(R.id.recyclerView, 6);
        sViewsWithIds.put(R.id.app_label, 7);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentQrTransactionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 8 sizes the bindings array for indices 0 through 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentQrTransactionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of observable slots and matches the two cases in onFieldChange.
        // Index 1 is the description view, the only view this class writes to.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ProgressBar) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.TextView) bindings[5]
            );
        // Clears the tag used to locate these views once the bindings array has been built.
        this.description.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones starting value with the full-refresh bit 0x20. That bit
                // falls inside the 0x3f mask, so the next pass re-reads the whole chain.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Only this binding's own bits count, because the layout has no included bindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.transactionViewModel == variableId) {
            setTransactionViewModel((com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel) variable);
        }
        else {
            // Unknown ids return false so a caller can tell that the variable is not part of this
            // layout. A known id with an object of the wrong type throws ClassCastException at the
            // cast.
            variableSet = false;
        }
            return variableSet;
    }

    public void setTransactionViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel TransactionViewModel) {
        this.mTransactionViewModel = TransactionViewModel;
        synchronized(this) {
            // Bit 0x4 marks the view model as replaced. The observers on the old LiveData and data
            // are not swapped here but in the next executeBindings.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.transactionViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 holds the view model's transaction LiveData, and slot 1 holds the data
                // object taken from its current ViewState. A true result tells the base class to
                // schedule a rebind.
                return onChangeTransactionViewModelTransaction((androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>>) object, fieldId);
            case 1 :
                return onChangeTransactionViewModelTransactionData((com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTransactionViewModelTransaction(androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>> TransactionViewModelTransaction, int fieldId) {
        // Only a whole-object change (BR._all) sets bit 0x1. Any other id returns false and causes
        // no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTransactionViewModelTransactionData(com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding TransactionViewModelTransactionData, int fieldId) {
        // Bit 0x2 covers a whole-object change, 0x8 the total and 0x10 the currency. A change to
        // any other property of the data returns false and leaves the text alone.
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
            // Copies and clears the flags in one locked step. A change that lands while binding is
            // under way sets fresh bits and gets its own pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Long transactionDataTotalInCentsJavaLangLongNull = null;
        androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>> transactionViewModelTransaction = null;
        com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel transactionViewModel = mTransactionViewModel;
        com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding transactionData = null;
        com.melvavik.ono.common.modules.transaction.enums.OnoCurrency transactionDataCurrency = null;
        com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding> viewStateTransaction = null;

        // Any of the six bits re-reads the full chain. For example, if only the currency changed
        // (0x10), 0x10 & 0x3f is nonzero, so both total and currency are read again and the text
        // is rebuilt from both.
        if ((dirtyFlags & 0x3fL) != 0) {



                if (transactionViewModel != null) {
                    // read transactionViewModel.transaction
                    transactionViewModelTransaction = transactionViewModel.getTransaction();
                }
                // Registering on every pass moves the slot-0 observer to the current LiveData.
                // With a null view model this passes null, which drops the old observer.
                updateLiveDataRegistration(0, transactionViewModelTransaction);


                if (transactionViewModelTransaction != null) {
                    // read transactionViewModel.transaction.getValue()
                    viewStateTransaction = transactionViewModelTransaction.getValue();
                }


                if (viewStateTransaction != null) {
                    // read transactionViewModel.transaction.getValue().getData()
                    transactionData = viewStateTransaction.getData();
                }
                // Ties slot 1 to whatever data object the ViewState holds now, so a newly emitted
                // object replaces the old one as the source of total and currency notifications.
                updateRegistration(1, transactionData);


                // A null anywhere along the chain leaves both total and currency null.
                // setCurrencyAmount is still called with those nulls.
                if (transactionData != null) {
                    // read transactionViewModel.transaction.getValue().getData().getCurrency()
                    transactionDataCurrency = transactionData.getCurrency();
                    // read transactionViewModel.transaction.getValue().getData().getTotalInCents()
                    transactionDataTotalInCentsJavaLangLongNull = transactionData.getTotalInCents();
                }
        }
        if ((dirtyFlags & 0x3fL) != 0) {

            com.melvavik.payment_ui_sdk.screens.transaction.binding.TransactionViewBinding.setCurrencyAmount(this.description, transactionDataTotalInCentsJavaLangLongNull, transactionDataCurrency);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
