package com.melvavik.payment_ui_sdk.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Holds the receipt screen's WebView and container. mHtml keeps the html variable's last value for
 * subclasses.
 */
public abstract class FragmentHtmlReceiptBinding extends ViewDataBinding {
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

}
