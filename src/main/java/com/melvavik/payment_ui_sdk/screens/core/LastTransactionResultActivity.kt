/*
 * Hosts the screen that shows the last transaction's result and hands navigation to a router that
 * Koin builds with this activity as its parameter. Back is ignored on screens the router marks as
 * blocking. At the router's root screen back closes the activity, and elsewhere it steps back one
 * screen. The cancel button notifies the cancel listener, then finishes through the router with
 * the SDK payment result marked as cancelled. Finishing clears the SDK parameters and the router
 * listeners.
 */
package com.melvavik.payment_ui_sdk.screens.core

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.data.result.PaymentResult
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.router.LastTransactionResultRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

internal class LastTransactionResultActivity : BaseActivity() {
    /**
     * Only this class can assign it. The cancel button calls it before the cancelled result is
     * built.
     */
    var cancelListener: OnCancelListener? = null
        private set
    private val authenticationViewModel: AuthenticationViewModel by viewModel()
    private val transactionViewModel: TransactionViewModel by viewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    /**
     * Koin's inject is lazy, so the router is created on first use, with this activity instance
     * passed as its parameter.
     */
    val router: LastTransactionResultRouter by inject { parametersOf(this) }
    /**
     * The SDK parameters and router listeners are cleared only after super.finish(), on any path
     * that reaches this method.
     */
    override fun finish() {
        super.finish()
        YocoSDK.clearParameters()
        router.clearListeners()
    }

    override fun onBackPressed() {
        if (!router.isInBlockBackScreen()) {
            if (router.isInRootScreen()) {
                finish()
            } else {
                router.back()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return router.navigationUp()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The portrait lock depends on the resource flag, so it can differ by resource
        // configuration.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_last_transaction_result)

        // The layout must contain cancel_button. With !!, a missing view throws here instead of at
        // click time.
        val cancelButton = findViewById<ImageView>(R.id.cancel_button)!!
        cancelButton.setOnClickListener {
            cancelListener?.onCancel()

            val resultIntent = Intent()
            // The SDK's current payment result is returned with its error message set to the
            // cancelled text.
            val paymentResult: PaymentResult = YocoSDK.paymentResult
            paymentResult.errorMessage = getString(R.string.cancelled_error_message)
            resultIntent.putExtra("TX_RESULT", paymentResult)

            // 4 is the cancelled result code
            router.finish(4, resultIntent)
        }

        // Sent on every onCreate, so recreating the activity records the event again.
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.LAST_TRANSACTION_RESULT_SHOWN,
            TrackingHelper.FlowType.LAST_TRANSACTION,
            null)
    }

    /**
     * GONE also removes the button's space from the layout, unlike INVISIBLE.
     */
    fun showCancelButton(show: Boolean) {
        val cancelButton = findViewById<ImageView>(R.id.cancel_button)!!

        cancelButton.visibility = if(show) View.VISIBLE else View.GONE
    }

}
