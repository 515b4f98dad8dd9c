/*
 * Declares the views and the html variable of the HTML receipt layout, a WebView and its
 * ConstraintLayout container, which a concrete subclass supplies after mapping them from the
 * inflated view tree.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;

public abstract class FragmentHtmlReceiptBinding extends ViewDataBinding {
    /**
     * Last value given to the html variable; getHtml returns it as stored, and it is null until a
     * value is set.
     */
    protected String mHtml;
    @NonNull
    public final WebView htmlText;
    @NonNull
    public final ConstraintLayout mainContainer;

    protected FragmentHtmlReceiptBinding(Object _bindingComponent, View _root, int _localFieldCount,
        WebView htmlText, ConstraintLayout mainContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.htmlText = htmlText;
        this.mainContainer = mainContainer;
    }

    @Nullable
    public String getHtml() {
        return mHtml;
    }

    @NonNull
    public static FragmentHtmlReceiptBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates fragment_html_receipt with the default binding component, and the object
        // returned is the layout's concrete binding.
        return ViewDataBinding.<FragmentHtmlReceiptBinding>inflateInternal(inflater, R.layout.fragment_html_receipt, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
