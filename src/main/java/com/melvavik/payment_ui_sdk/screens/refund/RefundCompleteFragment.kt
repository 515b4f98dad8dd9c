/*
 * Shows the refund-complete screen and picks the next step by whether the shared refund view model
 * reports supported receipt types. When it does, a two-second countdown started in onResume, or a
 * tap anywhere on the root view, sends the user to the receipt screen through the router. onPause
 * cancels the countdown, so it cannot navigate after the screen leaves the foreground. When it
 * does not, only the Done button acts: it records a button press and finishes with
 * RESULT_FIRST_USER, carrying YocoSDK.refundResult under TX_RESULT. The refund view model is
 * shared with the host's other screens, while the tracking view model belongs to this fragment.
 */
package com.melvavik.payment_ui_sdk.screens.refund

import android.app.Activity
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
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.BUTTON_PRESSED
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.SCREEN_VIEW
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType.REFUND
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundCompleteBinding
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class RefundCompleteFragment : BaseFragment<RefundRouter>() {

    override fun getScreenName() = TrackingHelper.ScreenName.REFUND_COMPLETE

    private lateinit var dataBinding: FragmentRefundCompleteBinding

    private val refundViewModel by sharedViewModel<RefundViewModel>()
    private val trackingViewModel by viewModel<EventTrackingViewModel>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The screen view is tracked on attach, so it is recorded once per attachment rather than
        // each time the view is rebuilt.
        trackingViewModel.trackEvent(SCREEN_VIEW, REFUND, getScreenName())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater, R.layout.fragment_refund_complete, container, false)
        dataBinding.run {
            lifecycleOwner = this@RefundCompleteFragment
            viewModel = refundViewModel
        }
        return dataBinding.root
    }

    override fun init() {
        if (refundViewModel.hasSupportedReceiptTypes()) {
            dataBinding.root.setOnClickListener {
                // Cancelling first keeps onFinish from calling handleNavigation a second time
                // after the tap has already navigated.
                if (isRunning) {
                    timer.cancel()
                }
                handleNavigation()
            }
        } else {
            dataBinding.doneButton.setOnClickListener {
                trackingViewModel.trackEvent(
                    BUTTON_PRESSED,
                    REFUND,
                    getScreenName(),
                    mapOf(TrackingHelper.appendButtonName(dataBinding.doneButton.text.toString()))
                )

                // This branch has no receipt step, so the flow ends here and hands the stored
                // refund result back to the caller.
                router.finish(Activity.RESULT_FIRST_USER, Intent().apply { putExtra("TX_RESULT", YocoSDK.refundResult) })
            }
        }
    }

    private var isRunning: Boolean = false

    // Moves on to the receipt screen once the countdown ends
    private val timer = object : CountDownTimer(2000L, 1000L) {
        // Flags the countdown as active so a tap on the root view knows it must cancel it.
        override fun onTick(millisUntilFinished: Long) {
            isRunning = true
        }

        override fun onFinish() {
            isRunning = false
            handleNavigation()
        }
    }

    override fun onResume() {
        super.onResume()
        if (refundViewModel.hasSupportedReceiptTypes()) {
            timer.start()
        }
    }

    override fun onPause() {
        timer.cancel()
        // Reset here as well, because a cancelled timer never reaches onFinish to clear the flag.
        isRunning = false
        super.onPause()
    }

    private fun handleNavigation() {
        if (refundViewModel.hasSupportedReceiptTypes()) {
            router.showReceipt()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
