/*
 * Base for error screens. In onCreate it reads an ErrorBinding from the "error" argument. On
 * dismiss it reports the dismissal to OnoSDK and finishes the flow through the router, passing the
 * shared payment result with that error's message. Subclasses supply the binding and router types
 * and may override onDismiss.
 */
package com.melvavik.payment_ui_sdk.screens.error

import android.content.Intent
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import com.melvavik.ono.common.OnoSDK
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.router.Router
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class ErrorFragment<DB: ViewDataBinding, R: Router>: BaseFragment<R>(),
    OnCancelListener {

    protected lateinit var dataBinding: DB
    /**
     * onDismiss needs this; if the arguments carry no "error" parcelable it stays unassigned, and
     * reading it throws.
     */
    protected lateinit var error: ErrorBinding

    private val transactionViewModel: TransactionViewModel by viewModel()
    private val authenticationViewModel: AuthenticationViewModel by viewModel()
    protected val trackingViewModel: EventTrackingViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            getParcelable<ErrorBinding>("error")?.also {
                error = it
            }
        }
    }

    open fun onDismiss() {
        OnoSDK.transactionDismissed()
        // Result code 3: internal error
        router.finish(3, Intent().apply {
            // The shared payment result gets the error text, and that same object is attached as
            // the TX_RESULT extra.
            with (YocoSDK.paymentResult) {
                errorMessage = error.error
                putExtra("TX_RESULT", this)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
