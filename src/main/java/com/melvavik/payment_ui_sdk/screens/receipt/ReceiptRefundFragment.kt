/*
 * Refund version of the receipt screen. It marks itself as a refund and reports a failed or a
 * success screen name depending on fromError. The done button logs the press, labelled with the
 * button's text, and then closes the refund flow with the refund result attached.
 */
package com.melvavik.payment_ui_sdk.screens.receipt

import android.content.Context
import android.content.Intent

import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter

class ReceiptRefundFragment : ReceiptBaseFragment() {

    override val trackingFlowType = TrackingHelper.FlowType.REFUND
    val trackingDoneButtonPressed = TrackingHelper.EventType.BUTTON_PRESSED

    override fun isRefund(): Boolean = true

    override fun getScreenName() = if (fromError) {
        TrackingHelper.ScreenName.REFUND_RECEIPT_FAILED
    } else {
        TrackingHelper.ScreenName.REFUND_RECEIPT_SUCCESS
    }

    override fun init() {
        super.init()
        dataBinding.doneButton.setOnClickListener {
            trackingViewModel.trackEvent(
                trackingDoneButtonPressed,
                trackingFlowType,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(dataBinding.doneButton.text.toString()))
            )
            (router as RefundRouter).finish(1, Intent().apply {
                // RefundRouter.finish receives result code 1 and an Intent whose TX_RESULT extra
                // holds YocoSDK.refundResult. The cast assumes the router is a RefundRouter.
                putExtra("TX_RESULT", YocoSDK.refundResult)
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        YocoSDK.refundParams
        // Clears the inherited delegate each time the fragment attaches.
        delegate = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
