/*
 * Binds the same five views and two boolean variables as the default connect binding, for the
 * smallest-width 600dp layout. Setters, called directly or through setVariable, store the value,
 * OR a bit into mDirtyFlags under the lock and request a rebind. executeBindings takes and zeroes
 * the bits and passes mShowTip to the tip view only when bit 0x2 or 0x4 is set, so an isTablet
 * change alone causes no view update.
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
 * Same bindings as FragmentTerminalConnectBindingImpl for the layout-sw600dp copy of the layout.
 */
public class FragmentTerminalConnectBindingSw600dpImpl extends FragmentTerminalConnectBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.bluetooth_animation, 1);
        sViewsWithIds.put(R.id.description, 2);
        sViewsWithIds.put(R.id.image_centre_guideline, 3);
        sViewsWithIds.put(R.id.tip_card_machine_on, 4);
        sViewsWithIds.put(R.id.title, 5);
    }
    @NonNull
    private final android.view.View mboundView0;

    public FragmentTerminalConnectBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The count of 6 is the root plus the five ids in sViewsWithIds, and the array indices
        // match the values put there.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentTerminalConnectBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.airbnb.lottie.LottieAnimationView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.Guideline) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[5]
            );
        this.mboundView0 = (android.view.View) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // The all-ones initializer has already run by now; this sets the flags to exactly 0x4 so
        // the first pass updates the tip.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment rather than OR drops any setter bits, which changes nothing
                // because 0x4 alone passes the mask that executeBindings tests.
                mDirtyFlags = 0x4L;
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
        if (BR.isTablet == variableId) {
            setIsTablet(safeUnbox((java.lang.Boolean) variable));
        }
        else if (BR.showTip == variableId) {
            setShowTip(safeUnbox((java.lang.Boolean) variable));
        }
        else {
            // A false return tells the caller this layout has no variable with that id.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setIsTablet(boolean IsTablet) {
        this.mIsTablet = IsTablet;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.isTablet);
        super.requestRebind();
    }

    @Override
    public void setShowTip(boolean ShowTip) {
        this.mShowTip = ShowTip;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.showTip);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The base was given 0 local fields, so no observable ever reports here.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Zeroed inside the lock, so a bit ORed in by a concurrent setter lands either in this
            // pass or in the next one.
            mDirtyFlags = 0;
        }
        boolean showTip = mShowTip;

        // Example: setShowTip(true) leaves 0x2, 0x2 & 0x6 is non-zero, and the tip view gets true.
        if ((dirtyFlags & 0x6L) != 0) {
            // INVISIBLE, not GONE, so the screen does not shift when the tip appears.
            com.melvavik.payment_ui_sdk.common.binding.ViewBinding.visible(this.tipCardMachineOn, showTip);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): isTablet
        flag 1 (0x2L): showTip
        flag 2 (0x4L): null
    flag mapping end*/
}
