/*
 * Binds the terminal search layout to a TerminalViewModel, with the same slots, registrations and
 * dirty bits as FragmentTerminalSearchBindingImpl. It observes the terminalList LiveData, the
 * selectedTerminal LiveData and the selected TerminalBinding. Each change sets a bit through
 * onFieldChange, and setViewModel and invalidateAll add theirs. executeBindings clears the bits
 * under the lock and recomputes only the affected group: the list size sets the visibility flags
 * and the title, and a non-null selection enables the pair button. The observers are re-registered
 * on each pass that reads new objects from the model.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel;

public class FragmentTerminalSearchBindingSw600dpImpl extends FragmentTerminalSearchBinding  {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The guideline is the only view mapped by id alone. Slot 0 holds the root, and slots 1 to
        // 4 hold the animation, title, list and pair button, which all receive values.
        sViewsWithIds.put(R.id.image_centre_guideline, 5);
    }
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentTerminalSearchBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // The bindings array has six entries, indexed 0 to 5 in the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    private FragmentTerminalSearchBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The three observed fields correspond to registration slots 0 to 2 in executeBindings and
        // onFieldChange.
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
                // Setting only 0x10 is enough because this bit is included in both group masks,
                // 0x19 and 0x1e.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The all-ones starting value also reports pending until the first pass zeroes it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Any id other than viewModel is refused, and the value is not cast.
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
            // Bit 0x8 belongs to both group masks, so a new model rereads the list and the
            // selection and moves both LiveData observers onto the new objects.
            mDirtyFlags |= 0x8L;
        }
        // Publishes the viewModel property change, then schedules executeBindings.
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches on the slot used at registration: 0 is the terminal list, 1 is the
        // selected-terminal LiveData, and 2 is the selected object. Other slots return false.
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
        // Only BR._all marks the list dirty. A true result tells the base class to schedule a
        // rebind, and false leaves it idle.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelectedTerminal(androidx.lifecycle.MutableLiveData<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding> ViewModelSelectedTerminal, int fieldId) {
        // Bit 0x2 appears only in mask 0x1e, so this change updates the pair button's enabled
        // state and skips the list group.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelSelectedTerminalGetValue(com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding ViewModelSelectedTerminalGetValue, int fieldId) {
        // Changes on the selected TerminalBinding object set bit 0x4, which also drives only the
        // 0x1e group.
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
            // The snapshot and the reset happen under one lock, so bits raised by observers
            // mid-pass survive and trigger another pass.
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

        // Mask 0x1f contains all five input bits. The branch bits 0x20 and 0x40 are set later in
        // this pass and do not contribute here.
        if ((dirtyFlags & 0x1fL) != 0) {


            // Mask 0x19 is the list bit, the model bit and the invalidate bit. For example, a new
            // model gives 0x8 & 0x19 = 0x8 and reruns the size chain, while a selected-value
            // change of 0x4 does not.
            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.terminalList
                        viewModelTerminalList = viewModel.getTerminalList();
                    }
                    // Registering before the null checks means a null model or list clears the
                    // slot 0 observer instead of leaving it on an old LiveData.
                    updateLiveDataRegistration(0, viewModelTerminalList);


                    // Any null along the chain of LiveData, ViewState and data leaves the size at
                    // 0, the same outcome as an empty list.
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
                // Branch bits 0x40 and 0x20 are written only to the local copy. The later masks,
                // 0x1e and 0x19, do not include them.
                if((dirtyFlags & 0x19L) != 0) {
                    if(viewModelTerminalListDataSizeInt0Boolean0) {
                            dirtyFlags |= 0x40L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                    }
                }


                    // A positive size selects paymentsSdk_pairing_search_title, and zero selects
                    // paymentsSdk_searching. For example, one terminal gives the pairing title,
                    // while a missing list gives the searching text.
                    if((viewModelTerminalListDataSizeInt0Boolean0)) {
                        // read title.getResources().getString(R.string.paymentsSdk_pairing_search_title)
                        titleAndroidStringPaymentsSdkPairingSearchTitleTitleAndroidStringPaymentsSdkSearching = title.getResources().getString(R.string.paymentsSdk_pairing_search_title);
                    }
                    else {
                        // read title.getResources().getString(R.string.paymentsSdk_searching)
                        titleAndroidStringPaymentsSdkPairingSearchTitleTitleAndroidStringPaymentsSdkSearching = title.getResources().getString(R.string.paymentsSdk_searching);
                    }
            }

                // Mask 0x1e groups the selected LiveData, its value, the model and the invalidate
                // bit. Because the list bit is excluded, list updates alone do not touch the
                // enabled state.
                if ((dirtyFlags & 0x1eL) != 0) {

                        if (viewModel != null) {
                            // read viewModel.selectedTerminal
                            viewModelSelectedTerminal = viewModel.getSelectedTerminal();
                        }
                        // Slot 1 tracks the selected-terminal LiveData and replaces or drops the
                        // previous observer.
                        updateLiveDataRegistration(1, viewModelSelectedTerminal);


                        if (viewModelSelectedTerminal != null) {
                            // read viewModel.selectedTerminal.getValue()
                            viewModelSelectedTerminalGetValue = viewModelSelectedTerminal.getValue();
                        }
                        // The selected TerminalBinding is passed to updateRegistration as an
                        // Observable on slot 2, so its own property changes also trigger rebinds.
                        // A null selection unregisters it.
                        updateRegistration(2, viewModelSelectedTerminalGetValue);


                        // read viewModel.selectedTerminal.getValue() != null
                        viewModelSelectedTerminalGetValueNotNull = (viewModelSelectedTerminalGetValue) != (null);
                }
        }
        // This update runs only when a selection-related bit was dirty. The pair button is enabled
        // exactly when a selected terminal exists; a null model or an empty LiveData leaves it
        // disabled.
        if ((dirtyFlags & 0x1eL) != 0) {

            this.pairButton.setEnabled(viewModelSelectedTerminalGetValueNotNull);
        }
        // Every list-group update uses the same size result. The size > 0 flag drives pairButton
        // and terminalContainer, and the size <= 0 flag drives searchAnimation and title.
        if ((dirtyFlags & 0x19L) != 0) {

            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.pairButton, viewModelTerminalListDataSizeInt0Boolean0);
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.searchAnimation, viewModelTerminalListDataSizeInt0Boolean1);
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.terminalContainer, viewModelTerminalListDataSizeInt0Boolean0);
            // Applies the title text picked earlier from the same size comparison.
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
