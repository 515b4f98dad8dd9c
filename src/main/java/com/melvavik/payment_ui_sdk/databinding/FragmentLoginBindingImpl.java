/*
 * Keeps the login inputs and progress bar in step with the status of the authentication LiveData.
 * setViewModel or an emitted value sets dirty bits and asks for a rebind. executeBindings then
 * reads the current status, moves the LiveData observer to the current view model's LiveData and
 * writes all four views in one pass. The flags are guarded by the instance lock, so setters and
 * observers may set bits while a pass is being prepared.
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
 * Binds the authentication view model to the login screen: while a login is LOADING the inputs
 * and the button are disabled and the progress bar shows. The default layout has no card container.
 */
public class FragmentLoginBindingImpl extends FragmentLoginBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id the code needs to its slot in the bindings array; slot 0 is the root,
        // so the six ids take slots 1 to 6 and mapBindings is asked for 7.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.error, 1);
        sViewsWithIds.put(R.id.input, 2);
        sViewsWithIds.put(R.id.login_button, 3);
        sViewsWithIds.put(R.id.login_container, 4);
        sViewsWithIds.put(R.id.password_input, 5);
        sViewsWithIds.put(R.id.progressBar, 6);
    }
    @NonNull
    private final android.view.View mboundView0;

    public FragmentLoginBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns the views indexed as laid down in
        // sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentLoginBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 stands for the authenticated LiveData, observed as field 0; the
        // fourth view argument is null because this layout has no view for the slot the sw600dp
        // copy fills.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.LinearLayout) null
            , (android.widget.LinearLayout) bindings[4]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[5]
            , (android.widget.ProgressBar) bindings[6]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        // The root's binding tag has served mapBindings and is cleared; setRootTag then ties the
        // root to this binding.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first pass, so the views are set even before any view model arrives.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x4 stands for everything; because executeBindings tests the mask 0x7, any
                // one of the three bits reruns the whole pass.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from any setter or observed change until executeBindings takes and clears the
            // flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only viewModel is handled; any other id returns false, and a value of the wrong type
        // throws ClassCastException at the cast.
        if (BR.viewModel == variableId) {
            setViewModel((com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Marks the view model as replaced, so the next pass asks the new model for
            // authenticated() and moves the observer to that LiveData.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.viewModel);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Field 0 is the LiveData registered in executeBindings; no other field is
                // observed.
                return onChangeViewModelAuthenticated((androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<java.lang.Boolean>>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelAuthenticated(androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<java.lang.Boolean>> ViewModelAuthenticated, int fieldId) {
        // A new LiveData value arrives as _all and sets 0x1; returning true asks for a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are taken and cleared under the lock, so changes that arrive during the pass
            // set fresh bits for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean viewModelIsLoading = false;
        boolean viewModelIsNotLoading = false;
        androidx.lifecycle.LiveData<com.melvavik.payment_ui_sdk.presentation.ViewState<java.lang.Boolean>> viewModelAuthenticated = null;
        com.melvavik.payment_ui_sdk.presentation.ViewState<java.lang.Boolean> viewModelAuthenticatedGetValue = null;
        com.melvavik.payment_ui_sdk.presentation.ViewState.Status viewModelAuthenticatedGetValueStatus = null;
        com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0x7L) != 0) {
                if (viewModel != null) {
                    // read viewModel.authenticated()
                    viewModelAuthenticated = viewModel.authenticated();
                }
                // Points the observer at the current LiveData, or drops it when the view model or
                // its LiveData is null, so a replaced view model stops driving these views.
                updateLiveDataRegistration(0, viewModelAuthenticated);

                if (viewModelAuthenticated != null) {
                    viewModelAuthenticatedGetValue = viewModelAuthenticated.getValue();
                }
                if (viewModelAuthenticatedGetValue != null) {
                    viewModelAuthenticatedGetValueStatus = viewModelAuthenticatedGetValue.getStatus();
                }
                // No value yet counts as not loading: inputs enabled, progress bar hidden.
                viewModelIsLoading = viewModelAuthenticatedGetValueStatus == com.melvavik.payment_ui_sdk.presentation.ViewState.Status.LOADING;
                viewModelIsNotLoading = !viewModelIsLoading;
        }
        // Runs for any dirty bit; a null view model therefore leaves the inputs enabled and the
        // progress bar hidden.
        if ((dirtyFlags & 0x7L) != 0) {
            this.input.setEnabled(viewModelIsNotLoading);
            this.loginButton.setEnabled(viewModelIsNotLoading);
            this.passwordInput.setEnabled(viewModelIsNotLoading);
            // The progress bar gets the loading flag itself, the opposite of what the three inputs
            // get.
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.setVisibility(this.progressBar, viewModelIsLoading);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.authenticated()
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
