/*
 * Starts the connection to a card terminal described by the fragment arguments, then watches the
 * shared TerminalViewModel until that terminal reports it is connected. onViewCreated reads the
 * bundle and asks the view model to auto-allocate, pair or connect, depending on the paired,
 * allocated and saved-terminal flags. init observes the terminal state: it tracks and saves the
 * terminal only after a connecting state has been seen, using connectionAttempted on the shared
 * view model as the flag carried between emissions. For saved terminals, a five-second countdown
 * runs between onStart and onStop and then reveals a tip, and allocation failures go to the error
 * screen.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalConnectBinding
import com.melvavik.payment_ui_sdk.extensions.getDeviceUUID
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalConnected
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalConnecting
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class TerminalConnectFragment : BaseFragment<TerminalRouter>() {

    private lateinit var dataBinding: FragmentTerminalConnectBinding
    private val terminalViewModel: TerminalViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    /**
     * Set true on each tick and false when the countdown ends.
     */
    private var isRunning: Boolean = false

    // shows the tip once the countdown has finished
    private val timer: CountDownTimer = object : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            isRunning = false
            dataBinding.showTip = true
        }

        override fun onTick(millisUntilFinished: Long) {
            isRunning = true
        }
    }

    @SuppressLint("HardwareIds")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Missing arguments make every flag false and every string null.
        val isAllocated: Boolean = arguments?.getBoolean("is_allocated") ?: false
        val serialNumber: String? = arguments?.getString("serial_number")
        val address: String? = arguments?.getString("address")
        val manufacturer: String? = arguments?.getString("manufacturer")
        val isPaired: Boolean = arguments?.getBoolean("is_paired") ?: false
        val fromSavedTerminal: Boolean = arguments?.getBoolean("from_saved_terminal") ?: false

        // Without both an address and a manufacturer, no request is started.
        if (address != null && manufacturer != null) {
            terminalViewModel.fromSavedTerminal = fromSavedTerminal
            // This branch is taken only when none of the three flags is set; a serial number then
            // leads to auto-allocation, otherwise pairToTerminal is called.
            if (!(isPaired || isAllocated || fromSavedTerminal)) {
                if (serialNumber != null) {
                    // The allocation observer is registered before the allocation request is
                    // started.
                    observeAutoAllocation()
                    // The form factor is sent as "tablet" or "phone", from the isTablet resource,
                    // and falls back to "phone" when there is no context.
                    val isTablet: Boolean = context?.resources?.getBoolean(R.bool.isTablet) ?: false
                    terminalViewModel.autoAllocateReader(
                        getDeviceUUID(context),
                        if (isTablet) "tablet" else "phone",
                        serialNumber,
                        address,
                        manufacturer
                    )
                } else if (isPaired) {
                    terminalViewModel.connectToTerminal(address, manufacturer)
                } else {
                    terminalViewModel.pairToTerminal(address, manufacturer)
                }
            } else {
                // Any of paired, allocated or saved means the terminal can be connected directly,
                // without pairing or allocation.
                terminalViewModel.connectToTerminal(address, manufacturer)
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun observeAutoAllocation() {
        terminalViewModel.autoAllocateTerminal().observe(
            viewLifecycleOwner,
            Observer {
                // Only ERROR is handled; successful or pending allocation states need no action
                // here.
                when (it.status) {
                    ViewState.Status.ERROR ->
                        router.showError(
                            ErrorBinding().apply {
                                type = ErrorType.TerminalError(TerminalErrorType.ALLOCATION)
                            }
                        )
                    else -> {
                    }
                }
            }
        )
    }

    override fun getScreenName(): TrackingHelper.ScreenName = TrackingHelper.ScreenName.TERMINAL_CONNECTING

    override fun init() {
        dataBinding.isTablet = resources.getBoolean(R.bool.isTablet)
        terminalViewModel.terminal.observe(
            viewLifecycleOwner,
            Observer {
                when (it.status) {
                    ViewState.Status.SUCCESS -> {
                        it.data?.run {
                            when {
                                // A connecting state marks the attempt, so only a connected state
                                // that follows one is tracked and saved. For example, the
                                // emissions connecting then connected set the flag, then track,
                                // save and clear it. A connected state seen first does nothing.
                                this.isTerminalConnecting() -> terminalViewModel.connectionAttempted = true
                                (terminalViewModel.connectionAttempted && this.isTerminalConnected()) -> {
                                    // A terminal with no type is reported as GO.
                                    trackingViewModel.trackEvent(
                                        TrackingHelper.EventType.TERMINAL_CONNECTED,
                                        TrackingHelper.FlowType.PAIRING,
                                        getScreenName(),
                                        mapOf(
                                            TrackingHelper.appendCardMachineType(type ?: TerminalType.GO),
                                            TrackingHelper.appendSerialNumber(serialNumber)
                                        )
                                    )

                                    terminalViewModel.saveCurrentTerminal(this)
                                    // Clearing the flag stops later connected emissions from
                                    // tracking and saving the terminal again.
                                    terminalViewModel.connectionAttempted = false
                                }
                                terminalViewModel.connectionAttempted -> {
                                    // A non-blank connection error ends the attempt, so a new
                                    // connecting state is needed before a connected one counts.
                                    if (!connectionError.isNullOrBlank()) {
                                        terminalViewModel.connectionAttempted = false
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The screen view is tracked each time the fragment is attached.
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.PAIRING,
            getScreenName()
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_terminal_connect, container, false)
        // Binding to the fragment lets the layout follow LiveData changes.
        dataBinding.lifecycleOwner = this
        return dataBinding.root
    }

    override fun onStart() {
        super.onStart()

        // fromSavedTerminal was set in onViewCreated, which runs before onStart; the tip is hidden
        // again and the full five-second countdown restarts on each start.
        if (terminalViewModel.fromSavedTerminal) {
            dataBinding.showTip = false
            timer.start()
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling stops onFinish from changing the binding after the fragment is stopped.
        timer.cancel()
    }
}
