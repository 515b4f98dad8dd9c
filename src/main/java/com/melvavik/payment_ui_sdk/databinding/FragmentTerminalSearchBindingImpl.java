/*
 * Binds the terminal search layout to a TerminalViewModel and keeps it current by observing three
 * sources: the terminalList LiveData, the selectedTerminal LiveData, and the selected
 * TerminalBinding itself. Changes from those sources arrive in onFieldChange, which sets one dirty
 * bit per source; setViewModel and invalidateAll set their own bits. executeBindings clears the
 * bits under the lock and recomputes only the groups they touch. The terminal list size drives the
 * visibility flags and the title text, and a non-null selection enables the pair button. The
 * registrations inside executeBindings move the observers whenever the model returns different
 * objects.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel;

public class FragmentTerminalSearchBindingImpl extends FragmentTerminalSearchBinding  {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Only the guideline has an id and no expressions. Slot 0 is the root, and slots 1 to 4
        // hold the animation, title, list and pair button, which receive bound values.
        sViewsWithIds.put(R.id.image_centre_guideline, 5);
    }
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentTerminalSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots cover the root, four bound views and the guideline.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private FragmentTerminalSearchBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The three local fields match registration slots 0, 1 and 2, which are used in
        // executeBindings and dispatched in onFieldChange.
        super(bindingComponent, root, 3
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (com.airbnb.lottie.LottieAnimationView) bindings[1]
            , (com.melvavik.payment_ui_sdk.screens.terminal.views.TerminalListView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.pairButton.setTag(null);
        this.searchAnimation.setTag(null);
        this.terminalContainer.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x10 is the invalidate bit. It lies inside both 0x19 and 0x1e, so a full
                // invalidation recomputes the list group and the selection group in one pass.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The all-ones starting value also counts as pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only viewModel is accepted, and other ids return false without a cast.
        if (BR.viewModel == variableId) {
            setViewModel((TerminalViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(TerminalViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x8 marks a new model. It sits in both 0x19 and 0x1e, so replacing the model
            // rereads the list and the selection and re-registers both LiveData observers.
            mDirtyFlags |= 0x8L;
        }
        // Notifies listeners of this binding's viewModel property before scheduling the rebind.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot chosen at registration: 0 for the terminal list, 1 for the
        // selected-terminal LiveData, 2 for the selected value. An unknown slot reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTerminalList((androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<java.util.List<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>>>) object, fieldId);
            case 1 :
                return onChangeViewModelSelectedTerminal((androidx.lifecycle.MutableLiveData<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>) object, fieldId);
            case 2 :
                return onChangeViewModelSelectedTerminalGetValue((com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelTerminalList(androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<java.util.List<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>>> ViewModelTerminalList, int fieldId) {
        // Only a whole-object change (BR._all) sets bit 0x1, while any specific property id
        // returns false. Returning true lets the base class schedule a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelectedTerminal(androidx.lifecycle.MutableLiveData<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding> ViewModelSelectedTerminal, int fieldId) {
        // Bit 0x2 falls only in the 0x1e mask, so a new selection refreshes the pair button's
        // enabled state and leaves the list group alone.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelectedTerminalGetValue(com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding ViewModelSelectedTerminalGetValue, int fieldId) {
        // Bit 0x4 follows the selected TerminalBinding object itself and, like 0x2, triggers only
        // the 0x1e group.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are read and cleared in one locked step, so bits set by observers during
            // this pass schedule a new pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        int viewModelTerminalListDataSizeInt0 = 0;
        boolean viewModelTerminalListDataSizeInt0Boolean1 = false;
        androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding> viewModelSelectedTerminal = null;
        java.lang.String titleAndroidStringPaymentsSdkPairingSearchTitleTitleAndroidStringPaymentsSdkSearching = null;
        boolean viewModelSelectedTerminalGetValueNotNull = false;
        java.util.List<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding> viewModelTerminalListData = null;
        androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<java.util.List<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>>> viewModelTerminalList = null;
        com.melvavik.payment_ui_sdk.presentation.ViewState<java.util.List<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>> viewModelTerminalListGetValue = null;
        boolean viewModelTerminalListDataSizeInt0Boolean0 = false;
        com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding viewModelSelectedTerminalGetValue = null;
        com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel = mViewModel;

        // The mask 0x1f includes every input bit. Bits 0x20 and 0x40 are added later in this pass
        // and do not start work here.
        if ((dirtyFlags & 0x1fL) != 0) {


            // Mask 0x19 joins the list bit, the model bit and the invalidate bit. For example, a
            // list update gives 0x1 & 0x19 = 0x1 and runs the size chain, while a selection-only
            // change of 0x2 skips it.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.terminalList
                        viewModelTerminalList = viewModel.getTerminalList();
                    }
                    // Registration runs before the null checks, so a null model or null LiveData
                    // removes the observer left on slot 0 by an earlier pass, and a new LiveData
                    // replaces it.
                    updateLiveDataRegistration(0, viewModelTerminalList);


                    // Each link in the chain may be null. A missing LiveData, ViewState or data
                    // list leaves the size at 0, which is treated the same as an empty list.
                    if (viewModelTerminalList != null) {
                        // read viewModel.terminalList.getValue()
                        viewModelTerminalListGetValue = viewModelTerminalList.getValue();
                    }


                    if (viewModelTerminalListGetValue != null) {
                        // read viewModel.terminalList.getValue().data
                        viewModelTerminalListData = viewModelTerminalListGetValue.getData();
                    }


                    if (viewModelTerminalListData != null) {
                        // read viewModel.terminalList.getValue().data.size()
                        viewModelTerminalListDataSizeInt0 = viewModelTerminalListData.size();
                    }


                    // read viewModel.terminalList.getValue().data.size() > 0
                    viewModelTerminalListDataSizeInt0Boolean0 = (viewModelTerminalListDataSizeInt0) > (0);
                    // read viewModel.terminalList.getValue().data.size() <= 0
                    viewModelTerminalListDataSizeInt0Boolean1 = (viewModelTerminalListDataSizeInt0) <= (0);
                // Records the branch in bits 0x40 or 0x20 of the local copy only. Neither bit
                // falls within the masks tested later in this method.
                if((dirtyFlags & 0x19L) != 0) {
                    if(viewModelTerminalListDataSizeInt0Boolean0) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                    // A size above 0 selects paymentsSdk_pairing_search_title and anything else
                    // selects paymentsSdk_searching. For example, 3 terminals give the pairing
                    // title, while an empty or missing list gives the searching text.
                    if((viewModelTerminalListDataSizeInt0Boolean0)) {
                        // read title.getResources().getString(R.string.paymentsSdk_pairing_search_title)
                        titleAndroidStringPaymentsSdkPairingSearchTitleTitleAndroidStringPaymentsSdkSearching = title.getResources().getString(R.string.paymentsSdk_pairing_search_title);
                    }
                    else {
                        // read title.getResources().getString(R.string.paymentsSdk_searching)
                        titleAndroidStringPaymentsSdkPairingSearchTitleTitleAndroidStringPaymentsSdkSearching = title.getResources().getString(R.string.paymentsSdk_searching);
                    }
            }

                // Mask 0x1e covers the selected LiveData, its value, the model and the invalidate
                // bit. The list bit 0x1 is excluded, so list updates do not recompute the enabled
                // state.
                if ((dirtyFlags & 0x1eL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.selectedTerminal
                            viewModelSelectedTerminal = viewModel.getSelectedTerminal();
                        }
                        // Slot 1 follows the selected-terminal LiveData. A null value drops the
                        // previous observer on this slot.
                        updateLiveDataRegistration(1, viewModelSelectedTerminal);


                        if (viewModelSelectedTerminal != null) {
                            // read viewModel.selectedTerminal.getValue()
                            viewModelSelectedTerminalGetValue = viewModelSelectedTerminal.getValue();
                        }
                        // The selected TerminalBinding is registered on slot 2 as an Observable,
                        // so property changes on the chosen item also reach onFieldChange. A null
                        // selection unregisters it.
                        updateRegistration(2, viewModelSelectedTerminalGetValue);


                        // read viewModel.selectedTerminal.getValue() != null
                        viewModelSelectedTerminalGetValueNotNull = (viewModelSelectedTerminalGetValue) != (null);
                }
        }
        // The pair button's enabled state is set only when a selection-related bit was dirty. When
        // it is, the button is enabled exactly when a selection exists; no model or an empty
        // LiveData leaves it disabled.
        if ((dirtyFlags & 0x1eL) != 0) {

            this.pairButton.setEnabled(viewModelSelectedTerminalGetValueNotNull);
        }
        if ((dirtyFlags & 0x19L) != 0) {

            // All five list-group updates come from the same size result. The size > 0 flag goes
            // to pairButton and terminalContainer, and the size <= 0 flag goes to searchAnimation
            // and title.
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.pairButton, viewModelTerminalListDataSizeInt0Boolean0);
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.searchAnimation, viewModelTerminalListDataSizeInt0Boolean1);
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.terminalContainer, viewModelTerminalListDataSizeInt0Boolean0);
            // Sets the title text chosen above from the same size test.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, titleAndroidStringPaymentsSdkPairingSearchTitleTitleAndroidStringPaymentsSdkSearching);
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.title, viewModelTerminalListDataSizeInt0Boolean1);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.terminalList
        flag 1 (0x2L): viewModel.selectedTerminal
        flag 2 (0x4L): viewModel.selectedTerminal.getValue()
        flag 3 (0x8L): viewModel
        flag 4 (0x10L): null
        flag 5 (0x20L): viewModel.terminalList.getValue().data.size() > 0 is false
        flag 6 (0x40L): viewModel.terminalList.getValue().data.size() > 0 is true
    flag mapping end*/
}
