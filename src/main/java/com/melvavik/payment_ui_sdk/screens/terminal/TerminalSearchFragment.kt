/*
 * Runs the terminal search screen: each resume starts a countdown and asks the shared
 * TerminalViewModel for allocated readers, and the observed terminalList decides what is shown. A
 * lone terminal that is both paired and allocated is connected to at once. Otherwise the results
 * are bound into the list view, whose selections are posted to selectedTerminal for the pair
 * button to use. When the countdown finishes with no terminals, the router is sent to terminal
 * selection. Pausing cancels the timer and stops the search listener, and timeRemaining carries
 * the unused time into the next resume.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalSearchBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.payment_ui_sdk.screens.terminal.views.TerminalListView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TerminalSearchFragment : BaseFragment<TerminalRouter>(), TerminalListView.OnTerminalListListener,
    OnCancelListener {
    private lateinit var dataBinding: FragmentTerminalSearchBinding
    private val terminalViewModel: TerminalViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    private val millisInFuture = 10 * 1000L // Total search time 10 seconds
    private val countDownInterval = 1000L // Updates every second
    /**
     * Holds the remaining time in milliseconds from the last recorded tick; only onTick sets it to
     * a non-zero value from the timer, and onFinish resets it to zero.
     */
    private var timeRemaining = 0L
    private var isPaused = false
    private var isCanceled = false
    private var countDownTimer: CountDownTimer? = null

    override fun getScreenName(): TrackingHelper.ScreenName {
        // Reads the shared view model's current list at call time, so the onAttach screen view
        // reports SEARCHING unless results are already held, and later button events report
        // SEARCH_RESULTS once the list is non-empty.
        return if (!terminalViewModel.terminalList.value?.data.isNullOrEmpty()) {
            TrackingHelper.ScreenName.TERMINAL_SEARCH_RESULTS
        } else {
            TrackingHelper.ScreenName.TERMINAL_SEARCHING
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.PAIRING,
            getScreenName()
        )
        when (context) {
            is PaymentActivity -> context.cancelListener = this
            is PairingActivity -> context.cancelListener = this
            else -> throw RuntimeException(requireContext().toString())
        }
    }

    override fun init() {
        dataBinding.pairButton.setOnClickListener {
            // With nothing selected the press is ignored and nothing is logged.
            terminalViewModel.selectedTerminal.value?.let {

                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.PAIRING,
                    getScreenName(),
                    mapOf(TrackingHelper.appendButtonName(dataBinding.pairButton.text.toString()))
                )

                connectToTerminal(it)
            }
        }

        dataBinding.terminalContainer.setTerminalListener(this)

        terminalViewModel.terminalList.observe(viewLifecycleOwner, { state ->
            state?.let {
                // Only SUCCESS is handled; other statuses and an empty or null list leave the
                // screen unchanged. For example, one terminal with isPaired true and isAllocated
                // false is bound as a one-item list, while three terminals are bound and the
                // selection is cleared.
                when (state.status) {
                    ViewState.Status.SUCCESS -> {
                        val terminalList = state.data ?: emptyList<TerminalBinding>()
                        if (terminalList.isNotEmpty()) {
                            if (terminalList.size == 1){
                                val terminal = terminalList[0]
                                if (terminal.isPaired && terminal.isAllocated) {
                                    connectToTerminal(terminal)
                                } else {
                                    dataBinding.terminalContainer.bind(state.data ?: emptyList())
                                }
                            } else {
                                dataBinding.terminalContainer.bind(state.data ?: emptyList())
                                // clear any previous selection
                                if (terminalList.isNotEmpty() && terminalList.size > 1) {
                                    // Posting null means the pair button does nothing until the
                                    // user picks again from the new list.
                                    onTerminalSelected(null)
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_terminal_search,
            container,
            false
        )

        dataBinding.lifecycleOwner = viewLifecycleOwner
        dataBinding.viewModel = terminalViewModel

        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.getString("terminal_type")?.let {
            terminalViewModel.terminalType = TerminalType.valueOf(it)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onTerminalSelected(terminal: TerminalBinding?) {
        // postValue applies the value later on the main thread, so selectedTerminal.value may
        // still hold the previous selection right after this call.
        terminalViewModel.selectedTerminal.postValue(terminal)
    }

    override fun onCancel() {
        if (isAdded) {
            // Stops the search listener before logging the cancel press.
            terminalViewModel.stopTerminalSearchListener()
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.PAIRING,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )
        }
    }

    private fun connectToTerminal(terminal: TerminalBinding) {
        // Nothing is routed when the manufacturer or its name is null. The fifth argument is true
        // for a paired terminal and also for any DSPREAD terminal, so an unpaired DSPREAD reader
        // is passed as if paired; the first argument is always null and the last always false.
        terminal.manufacturer?.name?.let { manufacturerName ->
            router.showTerminalConnection(
                null,
                terminal.address,
                manufacturerName,
                terminal.isAllocated,
                terminal.isPaired || manufacturerName == Manufacturer.DSPREAD.name,
                false
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Set before cancelling, so a tick that still arrives stops the timer without overwriting
        // timeRemaining.
        isPaused = true
        // The running timer is cancelled here and restarted from the last tick on resume.
        countDownTimer?.cancel()
        terminalViewModel.stopTerminalSearchListener()
    }

    override fun onResume() {
        super.onResume()
        startTimer()
        // A fresh reader request is made on every resume, matching the search listener stopped in
        // onPause.
        terminalViewModel.getAllocatedReaders()
    }

    override fun onStop() {
        super.onStop()
        // Any tick after stop cancels the timer; startTimer clears this flag on the next resume.
        isCanceled = true
    }

    private fun startTimer() {
        isPaused = false
        isCanceled = false

        // Zero means no countdown is in progress. Otherwise the countdown resumes from the last tick;
        // for example, pausing at 4000 ms left gives a 4000 ms countdown on return.
        if (timeRemaining == 0L) {
            timeRemaining = millisInFuture
        }

        //Set the timer
        countDownTimer = object : CountDownTimer(timeRemaining, countDownInterval) {
            override fun onFinish() {
                // Resetting to zero makes the next startTimer run the full 10 seconds again
                // instead of a zero-length countdown.
                timeRemaining = 0L
                // Selection is shown, with true, only when the search produced no terminals; with
                // results on screen the user stays here.
                if (terminalViewModel.terminalList.value?.data.isNullOrEmpty()) {
                    router.showTerminalSelection(true)
                }
            }
            override fun onTick(millisUntilFinished: Long) {
                // A tick arriving while paused or stopped cancels this timer and leaves
                // timeRemaining at the value from the previous tick.
                if (!isPaused && !isCanceled) {
                    timeRemaining = millisUntilFinished
                } else {
                    cancel()
                }
            }
        }.start()
    }

}
