/*
 * Binds the sw600dp variant of the firmware-update layout: the progress text shows the
 * stateMessage found by following viewModel.terminal, then its current ViewState, then that
 * state's data. The LiveData is observed as local field 0 and the data object as local field 1.
 * Their changes, the setter and invalidateAll all raise bits that executeBindings consumes before
 * re-reading the chain and re-registering the observers. The animation view is only exposed.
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
 * Same bindings as FragmentTerminalUpdateBindingImpl for the layout-sw600dp copy of the layout.
 */
public class FragmentTerminalUpdateBindingSw600dpImpl extends FragmentTerminalUpdateBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.loader, 1);
        // Animation in slot 1, progress text in slot 2 and root in slot 0 give the three slots
        // passed to mapBindings.
        sViewsWithIds.put(R.id.terminal_update_progress, 2);
    }
    @NonNull
    private final android.view.View mboundView0;

    public FragmentTerminalUpdateBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private FragmentTerminalUpdateBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Declares two observable local fields for the terminal LiveData and its data object.
        super(bindingComponent, root, 2
            , (com.airbnb.lottie.LottieAnimationView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the full-rebind bit, which is inside the 0x1f mask that
                // executeBindings uses.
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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Raises 0x4 for the new model. The observers are switched over when executeBindings
            // next runs.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each id maps to one observed object. A true return is what makes the base class request
        // a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelTerminal((androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>>) object, fieldId);
            case 1 :
                return onChangeViewModelTerminalData((com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelTerminal(androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>> ViewModelTerminal, int fieldId) {
        // A value change on the LiveData is reported with BR._all and becomes bit 0x1.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelTerminalData(com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding ViewModelTerminalData, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.stateMessage) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // The bits are copied and zeroed together under the lock, so bits raised mid-pass are
            // not lost.
            mDirtyFlags = 0;
        }
        androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding>> viewModelTerminal = null;
        com.melvavik.payment_ui_sdk.presentation.ViewState<com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding> viewModelTerminalGetValue = null;
        com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding viewModelTerminalData = null;
        java.lang.String viewModelTerminalDataStateMessage = null;
        com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x1fL) != 0) {
                if (viewModel != null) {
                    // read viewModel.terminal
                    viewModelTerminal = viewModel.getTerminal();
                }
                // Called even with a null LiveData, which removes the old observer so a replaced
                // model stops feeding this binding.
                updateLiveDataRegistration(0, viewModelTerminal);

                if (viewModelTerminal != null) {
                    // read viewModel.terminal.getValue()
                    viewModelTerminalGetValue = viewModelTerminal.getValue();
                }
                // The message stays null when the LiveData has no value yet or its ViewState has
                // no data.
                if (viewModelTerminalGetValue != null) {
                    // read viewModel.terminal.getValue().data
                    viewModelTerminalData = viewModelTerminalGetValue.getData();
                }
                // Points the property listener at the current data object, or removes it when the
                // chain is broken.
                updateRegistration(1, viewModelTerminalData);

                if (viewModelTerminalData != null) {
                    // read viewModel.terminal.getValue().data.stateMessage
                    viewModelTerminalDataStateMessage = viewModelTerminalData.getStateMessage();
                }
        }
        if ((dirtyFlags & 0x1fL) != 0) {
            // The adapter receives null whenever any link of the chain is missing.
            com.melvavik.payment_ui_sdk.screens.terminal.binding.TerminalViewBinding.setTerminalUpdateProgress(this.terminalUpdateProgress, viewModelTerminalDataStateMessage);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.terminal
        flag 1 (0x2L): viewModel.terminal.getValue().data
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): viewModel.terminal.getValue().data.stateMessage
        flag 4 (0x10L): null
    flag mapping end*/
}
