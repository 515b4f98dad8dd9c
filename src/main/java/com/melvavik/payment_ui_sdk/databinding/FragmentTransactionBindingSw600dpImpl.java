/*
 * Binds the same transaction layout variables as FragmentTransactionBindingImpl, with identical
 * dirty-bit logic, for a layout variant whose id map also holds main_container. Setters and
 * observers mark bits in mDirtyFlags, and the scheduled executeBindings reads them once and clears
 * them. It then follows transactionViewModel.transaction to the current ViewState's data and
 * updates the amount text, the terminal image and the title. Bit 0x100 forces everything, 0x1 to
 * 0x10 mark the LiveData, the data object and the two view models, and 0x20 to 0x80 mark the
 * data's total, currency and description properties.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentTransactionBindingSw600dpImpl extends FragmentTransactionBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // main_container takes slot 4 here, which shifts the four guidelines to slots 5 to 8; the
        // bound views keep slots 0 to 3.
        sViewsWithIds.put(R.id.main_container, 4);
        sViewsWithIds.put(R.id.amount_guideline, 5);
        sViewsWithIds.put(R.id.payment_info_guideline, 6);
        sViewsWithIds.put(R.id.image_top_guideline, 7);
        sViewsWithIds.put(R.id.image_bottom_guideline, 8);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentTransactionBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 is the bindings array size, one larger than the other variant because of
        // main_container.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private FragmentTransactionBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Unlike the other variant, mainContainer receives a real view from bindings[4], so the
        // field is non-null here; the root container at bindings[0] is kept separately in
        // mboundView0.
        super(bindingComponent, root, 3
            , (android.widget.TextView) bindings[1]
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , (androidx.constraintlayout.widget.Guideline) bindings[7]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.amount.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.terminalImage.setTag(null);
        this.title.setTag(null);
        // Registers this binding on the root view so the binding can be found from that view.
        setRootTag(root);
        // Marks a full refresh and schedules the first pass, so the views are filled even if no
        // view model is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replacing the word with 0x100 is enough for a full refresh, because that bit is
                // part of every mask in executeBindings.
                mDirtyFlags = 0x100L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts, so this stays true until executeBindings has run after
            // construction or after the last change.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // An unknown variable id yields false and leaves both view models unchanged; a mistyped
        // object for a known id fails the cast.
        boolean variableSet = true;
        if (BR.terminalViewModel == variableId) {
            setTerminalViewModel((com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel) variable);
        }
        else if (BR.transactionViewModel == variableId) {
            setTransactionViewModel((com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTerminalViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel TerminalViewModel) {
        this.mTerminalViewModel = TerminalViewModel;
        synchronized(this) {
            // Only the image mask 0x11f and the chain mask 0x1ff contain 0x8, so amount and title
            // are not reset by a new terminal view model.
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.terminalViewModel);
        super.requestRebind();
    }
    @Override
    public void setTransactionViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel TransactionViewModel) {
        this.mTransactionViewModel = TransactionViewModel;
        synchronized(this) {
            // 0x10 is contained in 0x11f, 0x1ff, 0x175 and 0x195, so every view is refreshed and
            // every observer re-registered.
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.transactionViewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTransactionViewModelTransaction((androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>>) object, fieldId);
            case 1 :
                return onChangeTransactionBindingTransactionViewModelTransactionData((com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding) object, fieldId);
            case 2 :
                return onChangeTransactionViewModelTransactionData((com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTransactionViewModelTransaction(androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>> TransactionViewModelTransaction, int fieldId) {
        // A new ViewState on the LiveData reports BR._all, and 0x1 is in every mask, so all three
        // views update.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTransactionBindingTransactionViewModelTransactionData(com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding TransactionViewModelTransactionData, int fieldId) {
        // Only whole-object changes of slot 1 matter; 0x2 appears in 0x11f and 0x1ff only, so just
        // the image is reset.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Example: a BR.userDescription change sets 0x80, which lies in 0x195 and 0x1ff only, so the
     * title is rewritten while amount and image stay as they were.
     */
    private boolean onChangeTransactionViewModelTransactionData(com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding TransactionViewModelTransactionData, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == BR.totalInCents) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == BR.currency) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == BR.userDescription) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing together under the lock means a flag set by another thread
            // mid-pass survives for the next rebind.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String transactionViewModelTransactionDataUserDescription = null;
        java.lang.Long transactionViewModelTransactionDataTotalInCents = null;
        com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType terminalViewModelTerminalType = null;
        com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding transactionBindingTransactionViewModelTransactionData = null;
        androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding>> transactionViewModelTransaction = null;
        // Local copies keep the whole pass on one pair of view models even if a setter runs
        // meanwhile.
        com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel terminalViewModel = mTerminalViewModel;
        com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel transactionViewModel = mTransactionViewModel;
        com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding> transactionViewModelTransactionValue = null;
        com.melvavik.ono.common.modules.transaction.enums.OnoCurrency transactionViewModelTransactionDataCurrency = null;
        com.melvavik.payment_ui_sdk.presentation.binding.transaction.ATransactionBinding transactionViewModelTransactionData = null;

        if ((dirtyFlags & 0x11fL) != 0) {


                if (terminalViewModel != null) {
                    // read terminalViewModel.terminalType
                    terminalViewModelTerminalType = terminalViewModel.getTerminalType();
                }
        }
        if ((dirtyFlags & 0x1ffL) != 0) {


                if (transactionViewModel != null) {
                    // read transactionViewModel.transaction
                    transactionViewModelTransaction = transactionViewModel.getTransaction();
                }
                // Moves the slot 0 observer to the LiveData just read; a null LiveData removes the
                // old observer.
                updateLiveDataRegistration(0, transactionViewModelTransaction);


                if (transactionViewModelTransaction != null) {
                    // read transactionViewModel.transaction.getValue()
                    transactionViewModelTransactionValue = transactionViewModelTransaction.getValue();
                }


                if (transactionViewModelTransactionValue != null) {
                    // read transactionViewModel.transaction.getValue().getData()
                    transactionViewModelTransactionData = transactionViewModelTransactionValue.getData();
                }
                // Re-registered every pass because the data object can change whenever the
                // LiveData emits.
                updateRegistration(2, transactionViewModelTransactionData);


                // 0x175 groups the total (0x20) and currency (0x40) bits with the chain bits, so
                // the two values are read together.
                if ((dirtyFlags & 0x175L) != 0) {

                        if (transactionViewModelTransactionData != null) {
                            // read transactionViewModel.transaction.getValue().getData().currency
                            transactionViewModelTransactionDataCurrency = transactionViewModelTransactionData.getCurrency();
                            // read transactionViewModel.transaction.getValue().getData().totalInCents
                            transactionViewModelTransactionDataTotalInCents = transactionViewModelTransactionData.getTotalInCents();
                        }
                }
                if ((dirtyFlags & 0x11fL) != 0) {

                        // Holds only if the data is a TransactionBinding; any other
                        // ATransactionBinding here makes the cast throw.
                        if (transactionViewModelTransactionData != null) {
                            // read (TransactionBinding) transactionViewModel.transaction.getValue().getData()
                            transactionBindingTransactionViewModelTransactionData = (com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding) transactionViewModelTransactionData;
                        }
                        // Passing null when the chain is broken clears the previous slot 1
                        // registration.
                        updateRegistration(1, transactionBindingTransactionViewModelTransactionData);
                }


                // Only 0x80 and the chain bits lead here, so the description is not re-read on a
                // total or currency change.
                if ((dirtyFlags & 0x195L) != 0) {

                        if (transactionViewModelTransactionData != null) {
                            // read transactionViewModel.transaction.getValue().getData().userDescription
                            transactionViewModelTransactionDataUserDescription = transactionViewModelTransactionData.getUserDescription();
                        }
                }
        }
        if ((dirtyFlags & 0x175L) != 0) {

            // Receives null for both values when either view model, the ViewState or its data is
            // missing.
            com.melvavik.payment_ui_sdk.screens.transaction.binding.TransactionViewBinding.setCurrencyAmount(this.amount, transactionViewModelTransactionDataTotalInCents, transactionViewModelTransactionDataCurrency);
        }
        if ((dirtyFlags & 0x11fL) != 0) {

            // The terminal type comes from the terminal view model and the data from the
            // transaction chain; each may be null independently.
            com.melvavik.payment_ui_sdk.screens.transaction.binding.TransactionViewBinding.setTransactionImage(this.terminalImage, terminalViewModelTerminalType, transactionBindingTransactionViewModelTransactionData);
        }
        if ((dirtyFlags & 0x195L) != 0) {

            // Sets the title to the data's user description, or null when the chain is incomplete.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, transactionViewModelTransactionDataUserDescription);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
