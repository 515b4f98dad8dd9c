/*
 * Gates the print flow on authentication. init requests the authentication status and subscribes
 * to it, and a SUCCESS result with data either revalidates the session and opens the print screen
 * or sends the user to login. It reuses the splash layout and holds the binding only between
 * onCreateView and onDestroyView. Its authentication view model is scoped to this fragment rather
 * than shared with the activity.
 */
package com.melvavik.payment_ui_sdk.screens.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentSplashBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.router.PrintRouter
import com.melvavik.shared.extensions.TAG

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class SplashPrintFragment : BaseFragment<PrintRouter>() {
    private var dataBinding: FragmentSplashBinding? = null
    override fun getScreenName(): TrackingHelper.ScreenName = TrackingHelper.ScreenName.PRINT
    private val authenticationViewModel: AuthenticationViewModel by viewModel()

    override fun init() {
        // The request comes before the observer is attached, and LiveData still hands an already
        // posted value to the new observer.
        authenticationViewModel.isAuthenticated()
        addAuthenticationObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding: FragmentSplashBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_splash, container, false)
        dataBinding = binding
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dataBinding = null
    }

    private fun addAuthenticationObserver() {
        authenticationViewModel.authenticated()
            .observe(viewLifecycleOwner, Observer<ViewState<Boolean>> { state ->
                state ?: return@Observer
                when (state.status) {
                    ViewState.Status.SUCCESS -> {
                        // Loading and error states fall to the empty else branch and leave the
                        // user on this screen. Only a non-null SUCCESS value navigates.
                        state.data?.let { isAuthenticated ->
                            Timber.tag(TAG()).d("Step 1 Result: isAuthenticated $isAuthenticated -> Yes: [Check Bluetooth Enabled] | No: [Show Login]")
                            if (isAuthenticated) {
                                // validateAuthentication runs before showPrint, the same order as
                                // in the payment splash.
                                authenticationViewModel.validateAuthentication()
                                router.showPrint()
                            } else {
                                router.showLogin()
                            }
                        }
                    }
                    else -> {}
                }
            })
    }
}
