/*
 * Shows a splash screen while it works out where the last payment attempt should lead. init() asks
 * the authentication view model whether a session exists and observes the answer. If the user is
 * authenticated, it starts validation and fetches the last transaction. That result is compared
 * with YocoSDK.clientTransactionId before routing to the completion or error screen. If the user
 * is not authenticated, the flow ends at once, returning YocoSDK.paymentResult under the
 * "TX_RESULT" extra through router.finish. The data binding exists only between onCreateView and
 * onDestroyView.
 */
package com.melvavik.payment_ui_sdk.screens.splash

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentSplashBinding
import com.melvavik.payment_ui_sdk.extensions.observeOnce
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.QRTransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding
import com.melvavik.payment_ui_sdk.presentation.router.LastTransactionResultRouter
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.shared.extensions.TAG

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class SplashLastTransactionResultFragment: BaseFragment<LastTransactionResultRouter>() {

    /**
     * Koin's viewModel() scopes this instance to the fragment. The transaction view model comes
     * from sharedViewModel(), so it is shared with the host activity and the other fragments in
     * it.
     */
    private val authenticationViewModel: AuthenticationViewModel by viewModel()
    private val transactionViewModel: TransactionViewModel by sharedViewModel()

    /**
     * Nullable because the view can be destroyed while the fragment instance lives on; it is set
     * in onCreateView and cleared in onDestroyView.
     */
    private var dataBinding: FragmentSplashBinding? = null

    private var fromError: Boolean = false

    override fun getScreenName(): TrackingHelper.ScreenName {
        return TrackingHelper.ScreenName.LAST_TRANSACTION
    }

    override fun init() {
        // Missing arguments or a missing "from_error" key both give false.
        fromError = arguments?.getBoolean("from_error", false) ?: false
        /**
         * Check for Authenticated Step 1
         */
        authenticationViewModel.isAuthenticated()
        // viewLifecycleOwner is available only once the fragment's view exists, so this
        // registration relies on init running after onCreateView. If the result was posted before
        // the observer is added, LiveData still delivers its latest value on registration.
        addAuthenticationObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_splash, container, false)
        dataBinding!!.lifecycleOwner = this
        return dataBinding!!.root
    }

    override fun onDestroyView() {
        // Clearing the owner and unbinding before dropping the reference stops the binding from
        // observing LiveData for a view that no longer exists.
        dataBinding?.lifecycleOwner = null
        dataBinding?.unbind()
        dataBinding = null
        super.onDestroyView()
    }

    private fun addAuthenticationObserver() {
        authenticationViewModel.authenticated().observe(viewLifecycleOwner, object : Observer<ViewState<Boolean>> {
            override fun onChanged(resource: ViewState<Boolean>?) {
                // Null values are ignored, and loading or error states fall into the empty else
                // branch, so only a SUCCESS with non-null data moves the flow on.
                if (resource == null) return
                when (resource.status) {
                    ViewState.Status.SUCCESS -> {
                        resource.data?.let { isAuthenticated ->
                            Timber.tag(this@SplashLastTransactionResultFragment.TAG()).d("Step 1 Result: isAuthenticated $isAuthenticated -> Yes: [Check Bluetooth Enabled] | No: [Show Login]")
                            if (isAuthenticated) {
                                /**
                                 * Validate Authentication Step 2
                                 */
                                authenticationViewModel.validateAuthentication()

                                /**
                                 * Get Last Transaction Result #Step 3
                                 */
                                addLastTransactionObserver()
                                // Validation is started but not awaited; the transaction observer
                                // is attached just before this request is made.
                                transactionViewModel.getLastTransactionResult()
                            } else {
                                /**
                                  * show result step 0
                                  */
                                val resultIntent = Intent()
                                resultIntent.putExtra("TX_RESULT", YocoSDK.paymentResult)
                                // The stored payment result is returned without the last
                                // transaction being looked at.
                                router.finish(5, resultIntent)
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    private fun addLastTransactionObserver() {
        transactionViewModel.transaction.observeOnce(viewLifecycleOwner) { resource ->
            when (resource.status) {
                ViewState.Status.SUCCESS -> {
                    resource.data?.let { transactionBinding ->
                        Timber.tag(TAG()).d("Result: Last Transaction [${transactionBinding.clientTransactionId} -> Success: | Error")
                        // A result for any other transaction is ignored. For example, a stored id
                        // that differs from YocoSDK.clientTransactionId leaves the splash showing
                        // with no routing.
                        if (transactionBinding.clientTransactionId == YocoSDK.clientTransactionId) {
                            // Card and QR results carry different state enums, so each binding
                            // type is compared with its own APPROVED value; any other binding type
                            // routes nothing.
                            if (transactionBinding is TransactionBinding) {
                                if (transactionBinding.state == TransactionState.APPROVED) {
                                    router.showCompleteTransaction()
                                } else {
                                    // A non-approved state goes to the error screen only when the
                                    // view state also carries an error; with a null error nothing
                                    // is routed.
                                    resource.error?.let { error ->
                                        router.showError(error)
                                    }
                                }
                            } else if (transactionBinding is QRTransactionBinding) {
                                if (transactionBinding.state == QRTransactionState.APPROVED) {
                                    router.showCompleteTransaction()
                                } else {
                                    resource.error?.let { error ->
                                        router.showError(error)
                                    }
                                }
                            }
                        }
                    }
                }
                ViewState.Status.ERROR -> {
                    // An error that carries data routes only for the current transaction id, while
                    // an error without data routes for any transaction, provided the error itself
                    // is non-null.
                    if (resource.data != null) {
                        resource.data?.let {  transactionBinding ->
                            if (transactionBinding.clientTransactionId == YocoSDK.clientTransactionId) {
                                resource.error?.let { error ->
                                    router.showError(error)
                                }
                            }

                        }
                    } else {
                        resource.error?.let { error ->
                            router.showError(error)
                        }
                    }
                }
                else -> {}
            }
        }
    }
}
