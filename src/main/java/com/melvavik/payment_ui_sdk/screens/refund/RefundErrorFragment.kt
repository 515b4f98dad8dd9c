/*
 * Shows a refund error using the shared ErrorFragment base, with the error object and the shared
 * refund view model bound into its layout. Its screen name comes from the error, so every tracked
 * event is labelled by error type. Retry records the press and calls onDismiss. The receipt button
 * records the press and asks the router for the receipt with true. Cancelling records a cancel
 * press only while the fragment is still added.
 */
package com.melvavik.payment_ui_sdk.screens.refund

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.BUTTON_PRESSED
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.SCREEN_VIEW
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType.REFUND
import com.melvavik.payment_ui_sdk.databinding.FragmentRefundErrorBinding
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter
import com.melvavik.payment_ui_sdk.screens.error.ErrorFragment
import com.melvavik.payment_ui_sdk.screens.error.data.getEventScreenName
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

internal class RefundErrorFragment : ErrorFragment<FragmentRefundErrorBinding, RefundRouter>() {

    override fun getScreenName() = error.getEventScreenName()

    private val refundViewModel by sharedViewModel<RefundViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tracked in onCreate, so the screen view is recorded once per fragment instance, not once
        // per view creation.
        trackingViewModel.trackEvent(SCREEN_VIEW, REFUND, getScreenName())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_refund_error, container, false)
        dataBinding.run {
            lifecycleOwner = this@RefundErrorFragment
            // The fragment qualifier is needed because, inside run, a bare error would resolve to
            // the binding's own property.
            error = this@RefundErrorFragment.error
            viewModel = refundViewModel
        }
        return dataBinding.root
    }

    override fun init() {
        dataBinding.retryButton.setOnClickListener {
            trackingViewModel.trackEvent(
                BUTTON_PRESSED,
                REFUND,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(dataBinding.retryButton.text.toString()))
            )
            onDismiss()
        }
        dataBinding.receiptButton.setOnClickListener {
            trackingViewModel.trackEvent(
                BUTTON_PRESSED,
                REFUND,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(dataBinding.receiptButton.text.toString()))
            )
            router.showReceipt(true)
        }
    }

    override fun onCancel() {
        // getString needs an attached context, so the cancel event is skipped once the fragment
        // has been removed.
        if (isAdded) {
            trackingViewModel.trackEvent(
                BUTTON_PRESSED,
                REFUND,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
