/*
 * Shows an error screen during terminal pairing and decides where its retry button leads. An
 * allocation failure closes the whole flow through the router. Any other terminal error, or any
 * non-terminal error, sets hasTerminalError on the activity-shared TerminalViewModel and goes back
 * to the splash screen. Screen views and button presses are tracked under the pairing flow, with
 * the screen name taken from the error.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.databinding.FragmentErrorBinding
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.screens.error.ErrorFragment
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.getEventScreenName

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TerminalErrorFragment: ErrorFragment<FragmentErrorBinding, TerminalRouter>() {
    /**
     * Koin's sharedViewModel scopes this to the host activity, so the flag written here is the one
     * TerminalOnInfoFragment reads.
     */
    private val terminalViewModel by sharedViewModel<TerminalViewModel>()

    override fun init() {
        dataBinding.retryButton.setOnClickListener{
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.PAIRING, getScreenName(),
                mapOf(TrackingHelper.appendButtonName(dataBinding.retryButton.text.toString())))
            // Only a terminal error of type ALLOCATION ends the flow; every other case takes the
            // same splash path.
            when (error.type) {
                is ErrorType.TerminalError -> {
                    if ((error.type as ErrorType.TerminalError).type == TerminalErrorType.ALLOCATION) {
                        onDismiss()
                    } else {
                        // The flag is set before navigating, so a later "card machine on" press
                        // opens the terminal info screen instead of reconnecting directly.
                        terminalViewModel.hasTerminalError = true
                        router.showSplash()
                    }
                }
                else -> {
                    terminalViewModel.hasTerminalError = true
                    router.showSplash()
                }
            }
        }
        // This runs once per init, when the listener is attached, not when retry is pressed.
        terminalViewModel.clearTerminalState()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_error, container, false)
        dataBinding.lifecycleOwner = this
        // The layout reads the error, so it is bound before the root view is returned.
        dataBinding.error = this.error
        return dataBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getScreenName reads error, so the error must already be set by onCreate.
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.PAIRING, getScreenName())
    }

    override fun getScreenName(): TrackingHelper.ScreenName = this.error.getEventScreenName()

    override fun onDismiss() {
        router.finish()
    }

    override fun onCancel() {
        // getString needs an attached fragment and throws otherwise, so the event is skipped once
        // the fragment is detached.
        if (isAdded) {
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.PAIRING, getScreenName(), mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button))))
        }
    }
}
