/*
 * Shows the confirmation screen for a connected terminal. It watches the shared TerminalViewModel
 * and switches to the terminal-update screen when a successful state reports an update in
 * progress. The done button tracks its press, using the button label, and then closes the flow
 * through the router. A screen view is tracked on attach, and the layout gets the shared view
 * model for its bindings.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalConnectedBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalUpdating
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class TerminalConnectedFragment : BaseFragment<TerminalRouter>() {

    private lateinit var dataBinding: FragmentTerminalConnectedBinding
    private val terminalViewModel: TerminalViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    override fun getScreenName(): TrackingHelper.ScreenName = TrackingHelper.ScreenName.TERMINAL_CONNECTED

    override fun init() {
        terminalViewModel.terminal.observe(
            viewLifecycleOwner,
            Observer {
                // A null emission or any status other than SUCCESS is ignored.
                when (it?.status) {
                    ViewState.Status.SUCCESS -> {
                        // Null data counts as not updating, and every later successful emission
                        // that reports updating calls the router again.
                        if (it.data?.isTerminalUpdating() == true) {
                            router.showTerminalUpdate()
                        }
                    }
                    else -> {
                    }
                }
            }
        )

        dataBinding.doneButton.setOnClickListener {
            // The button name recorded is the text currently shown on the button.
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.PAIRING,
                getScreenName(),
                mapOf(
                    TrackingHelper.appendButtonName(dataBinding.doneButton.text.toString())
                )
            )
            // The event is tracked first, then the router finishes the flow.
            router.finish()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.PAIRING,
            getScreenName()
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_terminal_connected, container, false)
        dataBinding.lifecycleOwner = this
        // The layout reads terminal data directly from the shared view model.
        dataBinding.viewModel = terminalViewModel
        return dataBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
