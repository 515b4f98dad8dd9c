/*
 * setError registers the error as observable field 0. Replacing the error, or a change to its type
 * or text, then sets dirty bits and schedules a rebind. executeBindings reads type and text once.
 * Each group of views is then written only when one of its bits is set, through ErrorViewBinding
 * for image, button, title and description.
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
 * Binds an ErrorBinding to the print error screen through ErrorViewBinding, like the other error
 * screens. Bits in mDirtyFlags: 0x1 error replaced, 0x2 error type, 0x4 error text, 0x8 everything.
 */
public class FragmentPrintErrorBindingImpl extends FragmentPrintErrorBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Four ids take slots 1 to 4 after the root at 0, hence five slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.description, 1);
        sViewsWithIds.put(R.id.error_image, 2);
        sViewsWithIds.put(R.id.retry_button, 3);
        sViewsWithIds.put(R.id.title, 4);
    }
    @NonNull
    private final android.view.View mboundView0;

    public FragmentPrintErrorBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private FragmentPrintErrorBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1 is the error object, observed as field 0.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Begins with the everything bit, so the first pass sets every view even before an error
        // is given.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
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
        if (BR.error == variableId) {
            setError((com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setError(@Nullable com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding Error) {
        // Registering first stops the old error from being observed before the field changes; a
        // null error just removes the observer.
        updateRegistration(0, Error);
        this.mError = Error;
        synchronized(this) {
            // 0x1 reaches every mask in executeBindings, so replacing the error rewrites all
            // views.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.error);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Field 0 is the error registered in setError; nothing else is observed.
                return onChangeError((com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding) object, fieldId);
        }
        return false;
    }
    /**
     * _all marks the whole error dirty (0x1); type and error map to their own bits.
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
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == BR.error) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are taken and cleared under the lock, so changes during the pass set bits for the
        // next one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.melvavik.payment_ui_sdk.screens.error.data.ErrorType errorType = null;
        java.lang.String errorError = null;
        com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding error = mError;

        // Type and text are read for any bit; with a null error both stay null and the calls below
        // receive nulls.
        if ((dirtyFlags & 0xfL) != 0) {
                if (error != null) {
                    // read error.type
                    errorType = error.getType();
                    // read error.error
                    errorError = error.getError();
                }
        }
        // 0xd is 0x1, 0x4 and 0x8, so a type-only change (0x2) skips the plain text but still
        // reaches setErrorDescription, whose mask 0xf includes 0x2.
        if ((dirtyFlags & 0xdL) != 0) {
            // Plain text first; setErrorDescription may replace it for the error type.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description, errorError);
        }
        if ((dirtyFlags & 0xfL) != 0) {
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorDescription(this.description, errorError, errorType);
        }
        // 0xb is 0x1, 0x2 and 0x8, so a change to the text alone (0x4) leaves image, button and
        // title as they were.
        if ((dirtyFlags & 0xbL) != 0) {
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorImage(this.errorImage, errorType);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorButton(this.retryButton, errorType);
            com.melvavik.payment_ui_sdk.screens.error.binding.ErrorViewBinding.setErrorTitle(this.title, errorType);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): error
        flag 1 (0x2L): error.type
        flag 2 (0x4L): error.error
        flag 3 (0x8L): null
    flag mapping end*/
}
