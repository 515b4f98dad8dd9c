/*
 * Shows the finished last-transaction screen and then either moves on to receipts or closes with
 * the payment result. onAttach logs a screen view, and onCreateView binds the layout to the
 * transaction view model shared with the activity. When receipt types are supported, init lets a
 * tap anywhere open the receipt, and onResume starts a two-second countdown that does the same.
 * Otherwise the done button ends the flow. The isRunning flag is shared between the countdown
 * callbacks and the tap handler.
 */
package com.melvavik.payment_ui_sdk.screens.last_transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionCompleteBinding
import com.melvavik.payment_ui_sdk.presentation.router.LastTransactionResultRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class LastTransactionCompleteFragment :
    BaseFragment<LastTransactionResultRouter>() {

    private val transactionViewModel by sharedViewModel<TransactionViewModel>()
    private val trackingViewModel by viewModel<EventTrackingViewModel>()

    private lateinit var dataBinding: FragmentTransactionCompleteBinding

    /**
     * Set on every tick and cleared on finish, so a tap can tell whether a countdown is still
     * pending and needs cancelling.
     */
    private var isRunning: Boolean = false

    // Moves on to the receipt screen automatically after two seconds.
    private val timer: CountDownTimer = object : CountDownTimer(2000, 1000) {
        override fun onFinish() {
            isRunning = false
            handleNavigation()
        }

        override fun onTick(millisUntilFinished: Long) {
            isRunning = true
        }
    }

    private fun handleNavigation() {
            // With no supported receipt types this does nothing; the timer and tap handler are
            // only armed in the receipt case.
            if (transactionViewModel.hasSupportedReceiptTypes()) {
                router.showReceipt()
            }
    }

    override fun getScreenName() = ScreenName.LAST_TRANSACTION_COMPLETE

    override fun onAttach(context: Context) {
        super.onAttach(context)

        trackingViewModel.trackEvent(
            eventName = EventType.SCREEN_VIEW,
            flowType = FlowType.LAST_TRANSACTION,
            screenName = getScreenName()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_transaction_complete,
            container,
            false
        )
        // Ties binding observation to the view's lifecycle, so bound data stops updating the
        // layout once the view is destroyed.
        dataBinding.lifecycleOwner = viewLifecycleOwner
        dataBinding.viewModel = transactionViewModel

        return dataBinding.root
    }

    override fun init() {
        // The branch is chosen once, when init runs, and decides which of the two exits the screen
        // offers.
        if (transactionViewModel.hasSupportedReceiptTypes()) {
            dataBinding.root.setOnClickListener {
                if (isRunning) {
                    // Cancelling first keeps the pending countdown from calling showReceipt a
                    // second time after the tap already did.
                    timer.cancel()
                }
                handleNavigation()
            }
        } else {
            dataBinding.doneButton.setOnClickListener {
                trackingViewModel.trackEvent(
                    eventName = EventType.BUTTON_PRESSED,
                    flowType = FlowType.CHARGE,
                    screenName = getScreenName(),
                    additionalProps = mapOf(TrackingHelper.appendButtonName(
                        dataBinding.doneButton.text.toString()
                    ))
                )
                // Closes with result code 1 and puts the SDK's current payment result under the
                // "TX_RESULT" extra.
                router.finish(1, Intent().putExtra(
                    "TX_RESULT",
                    YocoSDK.getPaymentResult()
                ))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (transactionViewModel.hasSupportedReceiptTypes()) {
            timer.start()
        }
    }

    override fun onPause() {
        // Cancelling here and restarting in onResume means a pause restarts the full wait: paused
        // at 1.5 s, the screen waits another 2 s after resuming.
        timer.cancel()
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
