/*
 * Runs the refund flow screen. On creation it may lock portrait, inflates the layout, wires the
 * cancel button, logs a refund-requested event and attaches the refund view model to the
 * lifecycle. Cancelling first tells any registered cancel listener, then hands the shared refund
 * result to the router to finish. Back presses ask the router whether back is blocked, whether the
 * activity should close, or whether a previous screen should be shown. finish clears SDK
 * parameters, logs a dismiss event and drops router listeners.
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
import com.melvavik.payment_ui_sdk.presentation.refund.RefundViewModel
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class RefundActivity: BaseActivity() {

    private val refundViewModel: RefundViewModel by viewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    /**
     * parametersOf(this) gives this activity to the router's factory; inject is lazy, so the
     * router is only built on first access.
     */
    val router: RefundRouter by inject { parametersOf(this) }

    /**
     * Set from outside; when non-null it is told about a cancel before the result is delivered.
     */
    var cancelListener: OnCancelListener? = null

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_refund)

        findViewById<ImageView>(R.id.cancel_button)!!.apply {
            setOnClickListener {
                cancelListener?.onCancel()
                // Result code 4: refund cancelled by the user
                router.finish(4, Intent().apply {
                    // The shared refund result object gets the cancellation message, and that same
                    // object is attached as the TX_RESULT extra.
                    YocoSDK.refundResult.apply {
                        errorMessage = getString(R.string.cancelled_error_message)
                        putExtra("TX_RESULT", this)
                    }
                })
            }
        }

        trackingViewModel.trackEvent(TrackingHelper.EventType.REFUND_REQUESTED, TrackingHelper.FlowType.REFUND, null)
        addGlobalObservers()
        lifecycle.addObserver(refundViewModel)
    }

    override fun onBackPressed() {
        // On a block-back screen the press is ignored; otherwise the root screen closes the
        // activity and deeper screens go back one step.
        if (!router.isInBlockBackScreen()) {
            if (router.isInRootScreen()) {
                finish()
            } else {
                router.back()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Cleared after super.finish so the next SDK launch starts without this flow's parameters.
        YocoSDK.clearParameters()
        trackingViewModel.trackEvent(TrackingHelper.EventType.SDK_DISMISS, TrackingHelper.FlowType.REFUND, null)
        router.clearListeners()
    }

    private fun addGlobalObservers() {

    }

    fun showCancelButton(show: Boolean) {
        // GONE also frees the button's layout space, unlike INVISIBLE.
        findViewById<ImageView>(R.id.cancel_button)!!.apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }
}
