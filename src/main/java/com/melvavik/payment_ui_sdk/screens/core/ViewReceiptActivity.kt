/*
 * Shows a transaction receipt in a ReceiptViewFragment, which receives this activity's intent
 * extras as its arguments when it attaches. onCreate sets up an action bar with an up arrow and
 * reads the SDK's current transaction type once. A tap on the up arrow logs a button event tagged
 * as refund or charge flow, then closes the activity.
 */
package com.melvavik.payment_ui_sdk.screens.core

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.data.enums.TransactionType
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.receipt.ReceiptViewFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class ViewReceiptActivity : AppCompatActivity() {
    private var isRefund = false
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    override fun onAttachFragment(fragment: Fragment) {
        // Only a ReceiptViewFragment gets the extras; any other fragment attaches unchanged.
        when (fragment) {
            is ReceiptViewFragment -> {
                fragment.arguments = intent.extras
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_receipt)
        supportActionBar?.show()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.paymentsSdk_view_receipt_label)
        val transactionType = YocoSDK.transactionType
        // Cached for onOptionsItemSelected; any type other than REFUND is tracked as a charge.
        isRefund = transactionType == TransactionType.REFUND
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val flowType =
                if (isRefund) TrackingHelper.FlowType.REFUND else TrackingHelper.FlowType.CHARGE
            // The button name falls back to "Back" when the menu item has no title.
            trackingViewModel.trackEvent(
                eventName = TrackingHelper.EventType.BUTTON_PRESSED,
                flowType = flowType,
                screenName = TrackingHelper.ScreenName.TRANSACTION_VIEW_RECEIPT,
                additionalProps = mapOf(
                    TrackingHelper.appendButtonName(item.title?.toString() ?: "Back")
                )
            )
            finish()
        }
        // Home also reaches the superclass after finish; other items are only passed through.
        return super.onOptionsItemSelected(item)
    }
}
