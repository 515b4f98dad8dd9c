/*
 * Runs the login screen inside a payment, print or pairing host activity. On attach it picks a
 * tracking flow from the host type, logs a screen view and registers itself as the host's cancel
 * listener. In init, the login button checks the identifier (email or phone) and the password,
 * then asks AuthenticationViewModel to sign in. The fragment observes the authenticated() state to
 * go to the splash screen on success or show an error on failure. Every tracking event except the
 * screen view is tagged with the CHARGE flow, whatever the host.
 */
package com.melvavik.payment_ui_sdk.screens.login

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventErrorType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.FragmentLoginBinding
import com.melvavik.payment_ui_sdk.extensions.isValidEmail
import com.melvavik.payment_ui_sdk.extensions.isValidPhone
import com.melvavik.payment_ui_sdk.extensions.value
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.router.Router
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.error.data.ApiErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * ARouter is the router type supplied through BaseFragment; its only use here is
 * router.showSplash() after a successful login.
 */
class LoginFragment <ARouter: Router>: BaseFragment<ARouter>(), OnCancelListener {

    /**
     * Koin resolves these view models lazily on first access and scopes them to this fragment.
     */
    private val authenticationViewModel by viewModel< AuthenticationViewModel>()
    private val trackingViewModel by viewModel< EventTrackingViewModel>()
    /**
     * Set in onCreateView, so init and the validation helpers must not run before the view exists,
     * or this throws UninitializedPropertyAccessException.
     */
    private lateinit var dataBinding: FragmentLoginBinding

    override fun getScreenName(): ScreenName {
        return ScreenName.LOGIN
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_login, container, false)
        // Lets binding expressions in the layout observe LiveData from the view model bound on the
        // next line.
        dataBinding.setLifecycleOwner(this)
        dataBinding.viewModel = authenticationViewModel
        return dataBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host other than the three known activities throws during attach, so the fragment
        // cannot be shown anywhere else.
        val eventFlowType = when(context) {
            is PaymentActivity -> FlowType.CHARGE
            is PrintActivity -> FlowType.PRINTING
            is PairingActivity -> FlowType.PAIRING
            else -> throw RuntimeException(getString(R.string.tracking_failed_login_for_unexpected_activity, requireContext().toString()))
        }
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, eventFlowType, getScreenName())
        // Each host exposes its own cancelListener property, so each type is assigned separately
        // even though the bodies match.
        when (context) {
            is PaymentActivity -> {
                context.cancelListener = this
            }
            is PairingActivity -> {
                context.cancelListener = this
            }
            is PrintActivity -> {
                context.cancelListener = this
            }
            else -> throw RuntimeException(requireContext().toString())
        }
    }

    override fun onCancel() {
        // getString needs an attached fragment and throws once it is detached, so a cancel that
        // arrives after detach is not tracked.
        if(isAdded) {
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.CHARGE,
                getScreenName(),
                mapOf(
                    TrackingHelper.appendButtonName(
                        getString(R.string.paymentsSdk_cancel_button)
                    )
                )
            )
        }
    }

    override fun init() {
        dataBinding.loginButton.setOnClickListener {
            // Clears any error left by the previous attempt before this one is checked.
            dataBinding.error.visibility = View.GONE
            // The press is tracked before validation, so invalid input is recorded too. Input that
            // is not a valid phone number, including garbage, is logged under the email key.
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.CHARGE,
                getScreenName(),
                mapOf(
                    TrackingHelper.appendButtonName(dataBinding.loginButton.text.toString()),
                    if (validateMobileNumber(dataBinding.input.value())) {
                        TrackingHelper.appendMobileNumber(dataBinding.input.value())
                    } else {
                        TrackingHelper.appendEmail(dataBinding.input.value())
                    })
            )
            // This also requires a non-blank password, so a valid email with an empty password
            // reaches the else branch.
            if (validateInput()) {
                authenticate()
            } else {
                dataBinding.error.visibility = View.VISIBLE
                val errorString = getString(R.string.paymentsSdk_enter_valid_email_number)
                dataBinding.error.text = errorString
                // A validation failure always logs the input under the email key, even when it
                // looked like a phone number.
                trackingViewModel.trackEvent(
                    EventType.LOGIN_FAILED,
                    FlowType.CHARGE,
                    getScreenName(),
                    mapOf(
                        TrackingHelper.appendEmail(dataBinding.input.value()),
                        TrackingHelper.appendErrorType(EventErrorType.VALIDATION),
                        TrackingHelper.appendErrorMessage(errorString)
                    )
                )
            }
        }

        // Any return value is ignored. The screen reacts only to the status emitted through
        // authenticated() below.
        authenticationViewModel.isAuthenticated()
        // Tied to viewLifecycleOwner, so this needs the view to exist, and the observer is removed
        // when the view is destroyed.
        authenticationViewModel.authenticated().observe(viewLifecycleOwner, Observer {
            when (it?.status) {
                ViewState.Status.SUCCESS -> {
                    // A SUCCESS whose data is false or null does nothing. Here the email check
                    // comes first, so input that is valid as both email and phone is logged as
                    // email, unlike the button handler, which checks phone first.
                    if (it.data == true) {
                        // Show Splash
                        trackingViewModel.trackEvent(
                            EventType.LOGIN_SUCCESS,
                            FlowType.CHARGE,
                            getScreenName(),
                            if (validateEmail(dataBinding.input.value())) {
                                mapOf(TrackingHelper.appendEmail(dataBinding.input.value()))
                            } else {
                                mapOf(TrackingHelper.appendMobileNumber(dataBinding.input.value()))
                            }
                        )
                        router.showSplash()
                    }
                }
                ViewState.Status.ERROR -> {
                    if (it.error != null) {
                        // API errors map to SERVER or NETWORK by their subtype, and every other
                        // error type counts as SERVER.
                        val eventErrorType =
                            when (val type = it.error!!.type) {
                                is ErrorType.ApiError -> {
                                    when (type.type) {
                                        ApiErrorType.API_ERROR -> EventErrorType.SERVER
                                        ApiErrorType.API_NETWORK -> EventErrorType.NETWORK
                                    }
                                }
                                else -> EventErrorType.SERVER
                            }

                        trackingViewModel.trackEvent(
                            EventType.LOGIN_FAILED,
                            FlowType.CHARGE,
                            getScreenName(),
                            if (validateEmail(dataBinding.input.value())) {
                                mapOf(
                                    TrackingHelper.appendEmail(dataBinding.input.value()),
                                    TrackingHelper.appendErrorType(eventErrorType),
                                    TrackingHelper.appendErrorMessage(it.error!!.error?: "Login error")
                                )
                            } else {
                                mapOf(
                                    TrackingHelper.appendMobileNumber(dataBinding.input.value()),
                                    TrackingHelper.appendErrorType(eventErrorType),
                                    TrackingHelper.appendErrorMessage(it.error!!.error?: "Login error")
                                )
                            }
                        )
                        dataBinding.error.visibility = View.VISIBLE
                        // Shown only when an error object exists. A null error with ERROR status
                        // leaves the screen unchanged.
                        dataBinding.error.text = it.error!!.error
                    }
                }
                else -> {}
            }
        })
    }

    // Valid email or phone number, and a non-blank password
    private fun validateInput(): Boolean {
        val typed = dataBinding.input.value()
        val password = dataBinding.passwordInput.value()
        return validateInput(typed) && password.isNotBlank()
    }

    private fun validateInput(typed: String): Boolean {
        // The rules for what counts as valid live in the isValidEmail and isValidPhone extensions.
        return validateEmail(typed) || validateMobileNumber(typed)
    }

    private fun authenticate() {
        val typed = dataBinding.input.value()
        val password = dataBinding.passwordInput.value()
        // Email takes precedence. Because init calls this only after validateInput passed, one of
        // the two branches always runs.
        if (validateEmail(typed)) {
            authenticationViewModel.authenticateWithEmail(typed, password)
        } else if (validateMobileNumber(typed)) {
            authenticationViewModel.authenticateWithMobileNumber(typed, password)
        }
    }

    private fun validateEmail(typed: String): Boolean {
        return typed.isValidEmail()
    }

    private fun validateMobileNumber(typed: String): Boolean {
        return typed.isValidPhone()
    }
}
