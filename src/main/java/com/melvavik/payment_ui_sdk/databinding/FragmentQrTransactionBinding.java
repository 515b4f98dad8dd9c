/*
 * Declares the QR payment screen's views and the transaction view model bound to them. The
 * layout's subclass fills the fields and implements setTransactionViewModel, and the getter only
 * reads the field back. Callers inflate first, then set the view model.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;

/**
 * Views of the QR payment screen: the QR image and its code, the amount (description), the
 * spinner and the grid of app logos, with the transaction view model as its variable.
 */
public abstract class FragmentQrTransactionBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.TextView appLabel;
    @NonNull
    public final android.widget.TextView code;
    @NonNull
    public final android.widget.TextView description;
    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView qrImage;
    /**
     * Nothing in this class sets an adapter or layout manager on the grid.
     */
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    @NonNull
    public final android.widget.TextView title;
    /**
     * Named transactionViewModel rather than viewModel as on the error screen, so code shared
     * between the two screens cannot call one setter name for both.
     */
    @Bindable
    protected com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel mTransactionViewModel;

    /**
     * The local field count tells ViewDataBinding how many observable values the subclass will
     * register; the view arguments follow the field order above, so adding a view means a new
     * parameter here and in the subclass call.
     */
    protected FragmentQrTransactionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.TextView appLabel
        , android.widget.TextView code
        , android.widget.TextView description
        , android.widget.ProgressBar progressBar
        , androidx.appcompat.widget.AppCompatImageView qrImage
        , androidx.recyclerview.widget.RecyclerView recyclerView
        , android.widget.TextView title
        ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appLabel = appLabel;
        this.code = code;
        this.description = description;
        this.progressBar = progressBar;
        this.qrImage = qrImage;
        this.recyclerView = recyclerView;
        this.title = title;
    }

    public abstract void setTransactionViewModel(@Nullable com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel transactionViewModel);

    @Nullable
    public com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel getTransactionViewModel() {
        return mTransactionViewModel;
    }

    /**
     * Inflates fragment_qr_transaction with the default binding component; with attachToRoot false
     * the root only lends layout params.
     */
    @NonNull
    public static FragmentQrTransactionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ViewDataBinding.<FragmentQrTransactionBinding>inflateInternal(inflater, R.layout.fragment_qr_transaction, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
