/*
 * Declares the login layout's views and its AuthenticationViewModel variable for a concrete
 * binding to fill in. The views are two edit texts, a login button, an error text, a progress bar
 * and two linear-layout containers, all passed in once through the constructor and held as final
 * fields.
 */
package com.melvavik.payment_ui_sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.melvavik.payment_ui_sdk.R;
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel;

public abstract class FragmentLoginBinding extends ViewDataBinding {
    @NonNull
    public final TextView error;
    @NonNull
    public final AppCompatEditText input;
    @NonNull
    public final TextView loginButton;
    @NonNull
    public final LinearLayout loginCardContainer;
    @NonNull
    public final LinearLayout loginContainer;
    @NonNull
    public final AppCompatEditText passwordInput;
    @NonNull
    public final ProgressBar progressBar;
    @Bindable
    protected AuthenticationViewModel mViewModel;

    /**
     * _localFieldCount tells the base class how many observed objects the concrete subclass will
     * register.
     */
    protected FragmentLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
        TextView error, AppCompatEditText input, TextView loginButton,
        LinearLayout loginCardContainer, LinearLayout loginContainer,
        AppCompatEditText passwordInput, ProgressBar progressBar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.error = error;
        this.input = input;
        this.loginButton = loginButton;
        this.loginCardContainer = loginCardContainer;
        this.loginContainer = loginContainer;
        this.passwordInput = passwordInput;
        this.progressBar = progressBar;
    }

    /**
     * Left to the concrete binding, which decides which dirty bits a new view model marks.
     */
    public abstract void setViewModel(@Nullable AuthenticationViewModel viewModel);

    @Nullable
    public AuthenticationViewModel getViewModel() {
        // Returns whatever was last stored, null before any view model is set.
        return mViewModel;
    }

    @NonNull
    public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Inflates fragment_login with the default binding component and attaches it to root only
        // when attachToRoot is true.
        return ViewDataBinding.<FragmentLoginBinding>inflateInternal(inflater, R.layout.fragment_login, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
