/*
 * Concrete binding for the HTML receipt layout. It maps the root container (slot 0) and the
 * WebView (slot 1), stores the html variable and runs binding passes that only reset the dirty
 * mask. No view is written during a pass. Nothing is observed, so the local field count is 0 and
 * onFieldChange returns false for every call.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.BR;
import com.melvavik.payment_ui_sdk.R;

public class FragmentHtmlReceiptBindingImpl extends FragmentHtmlReceiptBinding {

    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // The WebView carries no binding tag, so it is located by id into slot 1 of the two-slot
        // array.
        sViewsWithIds.put(R.id.html_text, 1);
    }

    /**
     * Every bit is set at first, and the constructor's invalidateAll then narrows the mask to 0x2.
     */
    private long mDirtyFlags = -1L;

    public FragmentHtmlReceiptBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
    }
    private FragmentHtmlReceiptBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (WebView) bindings[1]
            , (ConstraintLayout) bindings[0]
            );
        this.mainContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // After construction, 0x2 is the only bit this binding ever puts in the mask.
                mDirtyFlags = 0x2L;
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
        // Only the html variable is accepted; any other id returns false.
        if (BR.html == variableId) {
            setHtml((String) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setHtml(@Nullable String Html) {
        // Stores the value only: no dirty bit is set and no rebind is requested, so getHtml
        // returns it but executeBindings does not pass it on to the WebView.
        this.mHtml = Html;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the mask is what turns hasPendingBindings false after a pass.
            mDirtyFlags = 0;
        }
    }
}
