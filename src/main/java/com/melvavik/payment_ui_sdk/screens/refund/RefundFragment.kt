/*
 * Shows a refund form with email, password and a remember-me checkbox, confirms there is a
 * logged-in session and then asks the refund view model to refund. Pressing the refund button
 * validates the input and asks the authentication view model whether a session exists. Its
 * observer either logs in with the typed credentials (on false) or submits the refund (on true).
 * The refund observer sends the router to the receipt, completion or error screen, and a third
 * observer pre-fills a saved email. Most steps report an event to the tracking view model, and
 * loginAttempted ties a login success to this fragment's own login call.
 */
package com.melvavik.payment_ui_sdk.screens.refund

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventErrorType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendButtonName
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendEmail
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendErrorMessage
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendErrorType
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundBinding
import com.melvavik.payment_ui_sdk.extensions.isValidEmail
import com.melvavik.payment_ui_sdk.extensions.value
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.RefundActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.error.data.ApiErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.shared.data.api.refund.RefundInfo

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Works only inside a RefundActivity: onAttach registers the fragment as that activity's cancel
 * listener and throws for any other host.
 */
class RefundFragment : BaseFragment<RefundRouter>(), OnCancelListener {

    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException, so
     * every handler here depends on the view already being created.
     */
    private lateinit var dataBinding: FragmentRefundBinding

    /**
     * Koin's viewModel delegate resolves each view model lazily on first use, scoped to this
     * fragment.
     */
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    private val refundViewModel: RefundViewModel by viewModel()

    private val authenticationViewModel: AuthenticationViewModel by viewModel()


    /**
     * Reached only when the authenticated observer reports false. The flag is set before the call
     * so a later true result is tracked as a login success. An invalid email skips the call and
     * shows no error.
     */
    private fun authenticate() {
        val email = dataBinding.input.value()
        val password = dataBinding.passwordInput.value()
        if (validateEmail(email)) {
            loginAttempted = true
            authenticationViewModel.authenticateWithEmail(email,password)
        }
    }
    /**
     * Reached only when the authenticated observer reports true. The email is checked again
     * because the field can be edited between the button press and the observer firing. The
     * checkbox state is sent so the refund view model can store the email.
     */
    private fun authenticateRefund() {
        val email = dataBinding.input.value()
        val password = dataBinding.passwordInput.value()
        val rememberMe = dataBinding.rememberMeCheckbox.isChecked
        if (validateEmail(email)) {
            refundViewModel.refundTransaction(email, password, rememberMe)
        }
    }

    /**
     * Set only by authenticate and cleared after one LOGIN_SUCCESS event. A session that was
     * already valid therefore produces no login event.
     */
    private var loginAttempted: Boolean =  false

    private fun validateEmail(email: String) = email.isValidEmail()

    /**
     * Both fields must pass: for example, a valid email with the password "   " fails because a
     * blank password is rejected.
     */
    private fun validateInput(): Boolean {
        val email = dataBinding.input.value()
        val password = dataBinding.passwordInput.value()
        return validateInput(email) && password.isNotBlank()
    }

    private fun validateInput(input: String) = validateEmail(input)

    override fun getScreenName(): ScreenName = ScreenName.REFUND

    override fun init() {
        // Starts loading the stored email. The result reaches the savedRefundEmail observer
        // registered further down.
        refundViewModel.getSavedRefundEmail()
        dataBinding.refundButton.setOnClickListener {
            // Hides the message from any earlier attempt before the new one is validated.
            dataBinding.error.visibility = View.GONE
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.REFUND,
                getScreenName(),
                mapOf(
                    TrackingHelper.appendEmail(dataBinding.input.value())
                )
            )
            if (validateInput()) {
                // Only starts the chain. The answer arrives through the authenticated observer,
                // which decides between logging in and refunding.
                authenticationViewModel.isAuthenticated()
            } else {
                // The same valid-email message is shown whether the email or the password failed
                // validation.
                dataBinding.error.visibility = View.VISIBLE
                dataBinding.error.text = getString(R.string.paymentsSdk_enter_valid_email)
                // Track validation error
                trackingViewModel.trackEvent(
                    EventType.REFUND_FAILED,
                    FlowType.REFUND,
                    getScreenName(),
                    mapOf(
                        TrackingHelper.appendEmail(dataBinding.input.value()),
                        TrackingHelper.appendErrorType(EventErrorType.VALIDATION),
                        TrackingHelper.appendErrorMessage(getString(R.string.paymentsSdk_enter_valid_email))
                    )
                )
            }
        }
        // Drives the login-then-refund sequence. Every true emission leads to a refund request,
        // and every false one leads to a login attempt with the current field values.
        authenticationViewModel.authenticated().observe(viewLifecycleOwner, object : Observer<ViewState<Boolean>> {
            override fun onChanged(it: ViewState<Boolean>?) {
                // Null emissions and SUCCESS states without data are ignored.
                if (it == null) return
                when (it.status) {
                    ViewState.Status.SUCCESS -> {
                        val authenticated = it.data ?: return
                        if (authenticated) {
                            // Tracks a login success only when this fragment started the login,
                            // then clears the flag so the next emission is not counted twice.
                            if (loginAttempted) {
                                // Track login success
                                trackingViewModel.trackEvent(
                                    eventName = EventType.LOGIN_SUCCESS,
                                    flowType = FlowType.REFUND,
                                    screenName = getScreenName(),
                                    additionalProps = mapOf(
                                        appendEmail(dataBinding.input.value())
                                    )
                                )
                                loginAttempted =  false
                            }
                            authenticateRefund()
                        } else {
                            authenticate()
                        }
                    }
                    ViewState.Status.ERROR -> {
                        val error = it.error ?: return
                        // Maps the error for tracking: API_NETWORK becomes NETWORK, API_ERROR
                        // becomes SERVER, and any non-API error type also becomes SERVER. The
                        // inner when covers every ApiErrorType value, so adding a value breaks
                        // compilation here.
                        val eventErrorType = when (error.type) {
                            is ErrorType.ApiError -> {
                                when ((error.type as ErrorType.ApiError).type) {
                                    ApiErrorType.API_NETWORK -> EventErrorType.NETWORK
                                    ApiErrorType.API_ERROR -> EventErrorType.SERVER
                                }
                            }
                            else -> EventErrorType.SERVER
                        }
                        // Track login error
                        trackingViewModel.trackEvent(
                            eventName = EventType.LOGIN_FAILED,
                            flowType = FlowType.REFUND,
                            screenName = getScreenName(),
                            additionalProps = mapOf(
                                appendEmail(dataBinding.input.value()),
                                appendErrorType(eventErrorType),
                                appendErrorMessage(error.error ?: "Login error")
                            )
                        )
                        // Login failures stay on this screen. If error.error is null the label
                        // gets null text, while the tracked message falls back to "Login error".
                        dataBinding.error.visibility = View.VISIBLE
                        dataBinding.error.text = error.error
                    }
                    // Loading states change nothing on screen.
                    ViewState.Status.LOADING -> {
                    }
                }
            }
        })
        // Handles the outcome of refundTransaction; each non-null state leaves this screen through
        // the router.
        refundViewModel.refunded().observe(viewLifecycleOwner, object : Observer<ViewState<RefundInfo>> {
            override fun onChanged(it: ViewState<RefundInfo>?) {
                if (it == null) return
                when (it.status) {

                    ViewState.Status.SUCCESS -> {
                        // A success without data is ignored, so neither the event nor the
                        // navigation happens.
                        it.data ?: return
                        // Track refund success
                        trackingViewModel.trackEvent(
                            eventName = EventType.REFUND_SUCCEEDED,
                            flowType = FlowType.REFUND,
                            screenName = getScreenName()
                        )
                        YocoSDK.refundParams
                        // The receipt screen is shown only when the refund view model reports
                        // supported receipt types; otherwise the flow goes straight to the
                        // completion screen.
                        if (refundViewModel.hasSupportedReceiptTypes()) {
                            router.showReceipt()
                        } else {
                            router.showCompleteRefund()
                        }
                    }

                    ViewState.Status.ERROR -> {
                        YocoSDK.refundParams
                        val error = it.error ?: return
                        // Uses the same error-type mapping as the login observer, with "Refund
                        // error" as the fallback message.
                        val eventErrorType = when (error.type) {
                            is ErrorType.ApiError -> {
                                when ((error.type as ErrorType.ApiError).type) {
                                    ApiErrorType.API_NETWORK -> EventErrorType.NETWORK
                                    ApiErrorType.API_ERROR -> EventErrorType.SERVER
                                }
                            }
                            else -> EventErrorType.SERVER
                        }
                        // Track refund error
                        trackingViewModel.trackEvent(
                            eventName = EventType.REFUND_FAILED,
                            flowType = FlowType.REFUND,
                            screenName = getScreenName(),
                            additionalProps = mapOf(
                                appendEmail(dataBinding.input.value()),
                                appendErrorType(eventErrorType),
                                appendErrorMessage(error.error ?: "Refund error")
                            )
                        )
                        // Refund failures move to the router's error screen instead of the inline
                        // label used for login failures.
                        router.showError(error)
                    }

                    ViewState.Status.LOADING -> {
                    }
                }
            }
        })
        // Pre-fills the form only for a non-blank stored email. It also ticks remember-me, so the
        // next refund sends true unless the user unticks it. Focus moves to the password field,
        // since the email is already filled.
        refundViewModel.savedRefundEmail().observe(viewLifecycleOwner, object : Observer<ViewState<String>> {
            override fun onChanged(it: ViewState<String>?) {
                if (it == null) return
                when (it.status) {
                    ViewState.Status.SUCCESS -> {
                        val email = it.data ?: return
                        if (email.isNotBlank()) {
                            with(dataBinding) {
                                input.setText(email)
                                passwordInput.requestFocus()
                                rememberMeCheckbox.isChecked = true
                            }
                        }
                    }
                    ViewState.Status.ERROR -> {
                    }
                    ViewState.Status.LOADING -> {
                    }
                }
            }
        })
    }

    /**
     * Tracks a screen view on every attach, before the host check runs.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(
            eventName = EventType.SCREEN_VIEW,
            flowType = FlowType.REFUND, screenName = getScreenName()
        )
        // Any other host throws a RuntimeException whose message is the context's string form.
        if (context is RefundActivity) {
            context.cancelListener = this
        } else throw RuntimeException(requireContext().toString())
    }

    /**
     * Only records the cancel press. The isAdded check keeps getString from throwing when the
     * fragment is not attached to a context.
     */
    override fun onCancel() {
        if (isAdded) {
            trackingViewModel.trackEvent(
                eventName = EventType.BUTTON_PRESSED,
                flowType = FlowType.REFUND,
                screenName = getScreenName(),
                additionalProps = mapOf(
                    appendButtonName(getString(R.string.paymentsSdk_cancel_button))
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The binding's lifecycle owner is the view lifecycle, so layout-bound observers stop with the
     * view. The refund view model is exposed to the layout's binding expressions as viewModel.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_refund, container, false)
        dataBinding.lifecycleOwner = viewLifecycleOwner
        dataBinding.viewModel = refundViewModel
        return dataBinding.root
    }
}
