/*
 * Hosts the print flow, with the same router-driven back handling and cancel button as the
 * transaction result screen, but it returns the SDK print result. onCreate locks the orientation
 * when the resource flag asks for it. It then wires the cancel button, records a print-start event
 * and registers the print view model as a lifecycle observer. finish() clears the SDK parameters,
 * records an SDK dismiss event and clears the router listeners, in that order.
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
import com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel
import com.melvavik.payment_ui_sdk.presentation.router.PrintRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

internal class PrintActivity : BaseActivity() {
    /**
     * This listener can be set from outside the class, unlike the one on the result screen. It is
     * notified before the cancelled result is built.
     */
    var cancelListener: OnCancelListener? = null
    private val printViewModel: PrintViewModel by viewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    /**
     * The router is created lazily on first use, with this activity passed in as its Koin
     * parameter.
     */
    val router: PrintRouter by inject { parametersOf(this) }
    /**
     * The dismiss event is recorded after the SDK parameters are cleared and before the router
     * drops its listeners, and it carries no extra data.
     */
    override fun finish() {
        super.finish()
        YocoSDK.clearParameters()

        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SDK_DISMISS,
            TrackingHelper.FlowType.PRINTING,
            null)

        router.clearListeners()
    }

    /**
     * On a blocking screen back is ignored completely. At the root it calls finish(), which also
     * records the dismiss event.
     */
    override fun onBackPressed() {
        if (!router.isInBlockBackScreen()) {
            if (router.isInRootScreen()) {
                finish()
            } else {
                router.back()
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_print)

        // The layout must contain cancel_button. With !!, a missing view throws during onCreate.
        val cancelButton = findViewById<ImageView>(R.id.cancel_button)!!
        // The cancel listener is told first. The SDK print result is then returned under
        // "TX_RESULT" with a cancelled-print message.
        cancelButton.setOnClickListener {
            cancelListener?.onCancel()

            val resultIntent = Intent()
            val printResult = YocoSDK.printResult
            printResult.errorMessage = getString(R.string.paymentsSdk_cancelled_print_message)
            resultIntent.putExtra("TX_RESULT", printResult)

            // 4 is the cancelled result code
            router.finish(4, resultIntent)
        }

        // Recorded on every onCreate, so a recreated activity reports a new print start.
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.PRINT_START,
            TrackingHelper.FlowType.PRINTING,
            null)

        addGlobalObservers()
        // Registering the print view model lets it follow this activity's lifecycle events.
        lifecycle.addObserver(printViewModel)
    }

    private fun addGlobalObservers() {
    }

    /**
     * GONE hides the button and also frees its layout space.
     */
    fun showCancelButton(show: Boolean) {
        val cancelButton = findViewById<ImageView>(R.id.cancel_button)!!

        cancelButton.visibility = if(show) View.VISIBLE else View.GONE
    }
}
