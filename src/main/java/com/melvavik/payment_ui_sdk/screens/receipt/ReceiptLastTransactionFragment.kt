/*
 * Receipt screen at the end of a last-transaction lookup. It uses the charge flow and is never a
 * refund, takes its delegate from the current payment params, and on Done hands the stored payment
 * result back to the router.
 */
package com.melvavik.payment_ui_sdk.screens.receipt

import android.content.Context
import android.content.Intent
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.presentation.router.LastTransactionResultRouter

class ReceiptLastTransactionFragment : ReceiptBaseFragment() {
    private val isRefund = false

    override val trackingFlowType: FlowType = FlowType.CHARGE
    val trackingDoneButtonPressed = EventType.BUTTON_PRESSED
    override fun getScreenName(): ScreenName {
            if (fromError) {
                return ScreenName.LAST_TRANSACTION_RECEIPT_FAILED
            } else {
                return ScreenName.LAST_TRANSACTION_RECEIPT_SUCCESS
            }
        }

    override fun init() {
        super.init()
        dataBinding.doneButton.setOnClickListener {
            // The label sent with the event is the button's displayed text, so it follows whatever
            // string the layout shows.
            val buttonName = dataBinding.doneButton.text.toString()
            trackingViewModel.trackEvent(
                eventName = trackingDoneButtonPressed,
                flowType = trackingFlowType,
                screenName = getScreenName(),
                additionalProps = mapOf(TrackingHelper.appendButtonName(buttonName))
            )
            // The result goes back under the TX_RESULT key with result code 1 through the
            // last-transaction router; the cast throws if the router is of another type.
            val data = Intent().apply { putExtra("TX_RESULT", YocoSDK.paymentResult) }
            (router as LastTransactionResultRouter).finish(1, data)
        }
    }

    override fun isRefund(): Boolean {
        return isRefund
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Set after super.onAttach has logged the screen view and before onViewCreated binds the
        // receipt container. Null payment params leave the delegate null and the container
        // unbound.
        delegate = YocoSDK.paymentParams?.receiptDelegate
    }
}
