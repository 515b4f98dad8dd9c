/*
 * Shows progress while a card payment is processed, reacting to transaction updates from a view
 * model shared with the activity. When an update is a successful TransactionBinding, the screen
 * goes to retry or signature, or shows the in-progress description and starts or stops a countdown
 * that shows a slow-connection warning. onCreateView must run before init, onResume or the timer's
 * finish, since all of them write to dataBinding. The host PaymentActivity passes cancel presses
 * here through the listener set in onAttach, and each press is tracked before the router shows a
 * warning.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName.TRANSACTION_PROCESSING
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendButtonName
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionProcessingBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding
import com.melvavik.payment_ui_sdk.presentation.router.TransactionRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TransactionProcessingFragment : BaseFragment<TransactionRouter>(), OnCancelListener {

    private lateinit var dataBinding: FragmentTransactionProcessingBinding

    /**
     * Activity-scoped, so it holds the same terminal state that the other payment screens use.
     */
    private val terminalViewModel: TerminalViewModel by sharedViewModel()

    private val transactionViewModel: TransactionViewModel by sharedViewModel()

    /**
     * Scoped to this fragment alone, unlike the two shared view models above.
     */
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    override fun getScreenName(): ScreenName = TRANSACTION_PROCESSING

    // Warns about a slow connection when processing takes longer than 20 seconds
    val timer: CountDownTimer = object : CountDownTimer(20000, 1000) {
        override fun onTick(millisUntilFinished: Long) {

        }
        // Runs only if 20 seconds pass with no cancel, and it relies on dataBinding having been
        // inflated.
        override fun onFinish() {
            dataBinding.warning.text = getString(R.string.paymentsSdk_transaction_slow_connection)
        }
    }

    override fun init() {
        // Only card payments are observed, so for other payment types this screen handles no
        // transaction states.
        if (YocoSDK.paymentType == PaymentType.CARD) {
            // Tied to viewLifecycleOwner, so updates stop arriving once this fragment's view is
            // destroyed.
            transactionViewModel.transaction.observe(viewLifecycleOwner,
                Observer { state ->
                    state?.let {
                        // Only SUCCESS states whose data is a TransactionBinding are acted on, and
                        // other statuses, null data or other data types are ignored.
                        when (state.status) {
                            ViewState.Status.SUCCESS -> {
                                state.data?.let { binding ->
                                    if (binding is TransactionBinding) {
                                        // A retry request takes precedence, so a binding that asks
                                        // for a retry never reaches the signature route.
                                        if (binding.shouldShowRetry) {
                                            router.showRetryAuth()

                                        } else when (binding.state) {
                                            TransactionState.SIGNATURE_REQUIRED -> router.showSignature()
                                            TransactionState.STATELESS_PROCESSING -> {
                                                dataBinding.description.visibility = View.VISIBLE
                                                dataBinding.description.text = binding.userDescription

                                                // Matches the exact text, so "Card Presented" starts
                                                // the countdown and the warning appears 20 seconds
                                                // later unless it is cancelled.
                                                if (binding.userDescription == "Card Presented"){
                                                    timer.start()
                                                }

                                                // "Signature" stops the countdown and clears any
                                                // warning that is already shown.
                                                if (binding.userDescription == "Signature"){
                                                    timer.cancel()
                                                    dataBinding.warning.text = ""
                                                }
                                            }
                                            else -> {
                                            }
                                        }
                                    }
                                }
                            }
                            else -> {
                            }
                        }

                    }
                }
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fires on every attach, before the host check below.
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.CHARGE, getScreenName())
        // The host must be PaymentActivity, and attaching to any other host throws.
        if (context is PaymentActivity) {
            context.cancelListener = this
        } else {
            throw RuntimeException(requireContext().toString())
        }
    }

    override fun onCancel() {
        // Checked because getString needs an attached fragment, and the activity may call this
        // after detach.
        if(isAdded) {
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.CHARGE, getScreenName(), mapOf(appendButtonName(getString(R.string.paymentsSdk_cancel_button))))
            router.showTransactionWarning()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_transaction_processing, container, false
        )

        dataBinding.apply {
            // Setting the lifecycle owner lets layout expressions on transactionViewModel refresh
            // as its observed data changes.
            lifecycleOwner = this@TransactionProcessingFragment
            viewModel = transactionViewModel
        }

        return dataBinding.root
    }

    override fun onResume() {
        super.onResume()
        // For terminals other than NEO, each resume clears the old warning and restarts the
        // 20-second countdown, while NEO terminals start it only through "Card Presented".
        if (terminalViewModel.terminalType != TerminalType.NEO) {
            dataBinding.warning.text = ""
            timer.start()
        }
    }


    override fun onStop() {
        super.onStop()
        // Cancelling keeps onFinish from writing the warning while the screen is not visible.
        timer.cancel()
    }

}
