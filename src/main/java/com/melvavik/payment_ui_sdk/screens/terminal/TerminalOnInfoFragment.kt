/*
 * Shows the prompt to switch the card machine on and, on confirmation, picks the next pairing step
 * from the terminal type and the last connected device. GO and NEO always open the terminal list.
 * PRO_LITE, PRO and LITE reconnect directly only when no terminal error is flagged and the last
 * device's manufacturer is MIURA; otherwise they open the terminal info screen. The terminal type
 * and hasTerminalError live in the activity-shared TerminalViewModel, and the host activity must
 * be a PaymentActivity or PairingActivity, which gets this fragment as its cancel listener.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendButtonName
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalOnInfoBinding
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.ConnectedTerminalInfo

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TerminalOnInfoFragment : BaseFragment<TerminalRouter>(), OnCancelListener {

    private val trackingViewModel by viewModel<EventTrackingViewModel>()

    private val terminalViewModel by sharedViewModel<TerminalViewModel>()

    private lateinit var dataBinding: FragmentTerminalOnInfoBinding

    /**
     * If the manufacturer or the address is missing, this returns without navigating, so the click
     * has no effect beyond its tracking event. isPaired is always true here, and the manufacturer
     * is passed as its enum constant name.
     */
    private fun connectToTerminal(terminal: ConnectedTerminalInfo, terminalType: TerminalType) {

        val manufacturer = terminal.manufacturer?.name ?: return
        val macAddress = terminal.address ?: return

        router.showTerminalConnection(
            address = macAddress,
            manufacturer = manufacturer,
            isAllocated = terminal.isAllocated,
            isPaired = true,
            fromTerminalTypeSelection = terminalType,
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_terminal_on_info,
            container,
            false,
        )
        dataBinding.lifecycleOwner = this
        // The layout binds to the same shared view model that the click handler reads.
        dataBinding.viewModel = terminalViewModel
        return dataBinding.root
    }

    override fun init() {
        // The argument must match a TerminalType constant name exactly, since valueOf throws
        // IllegalArgumentException otherwise. When the argument is absent, the view model keeps
        // whatever type it already held.
        arguments?.getString("terminal_type")?.let {
            terminalViewModel.terminalType = TerminalType.valueOf(it)
        }
        dataBinding.cardMachineOnButton.setOnClickListener {
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.PAIRING,
                getScreenName(),
                mapOf(appendButtonName(dataBinding.cardMachineOnButton.text.toString())),
            )

            // Either the value or its data can be null. A null manufacturer then falls through to
            // the terminal-info branch.
            val connectedTerminalInfo = terminalViewModel.lastConnectedDevice().value

            // Both values are read fresh on each click from the current last-device value.
            val manufacturer = connectedTerminalInfo?.data?.manufacturer
            val terminalInfo = connectedTerminalInfo?.data
            // Any type not listed below falls to the empty branch, so the click only records the
            // tracking event.
            when (terminalViewModel.terminalType) {

                // GO and NEO ignore the error flag and the last device.
                TerminalType.GO -> {
                    router.showTerminalList()
                }

                TerminalType.NEO -> {
                    router.showTerminalList()
                }

                TerminalType.PRO_LITE -> {
                    // The flag is only read here, never reset. Once TerminalErrorFragment has set
                    // it, these types keep going to the terminal info screen.
                    if (terminalViewModel.hasTerminalError) {
                        router.showTerminalInfo(TerminalType.PRO_LITE)
                    } else {
                        when (manufacturer) {
                            // Only MIURA devices reconnect directly. The manufacturer can only be
                            // MIURA when data is non-null, so terminalInfo is non-null here.
                            Manufacturer.MIURA -> {
                                // Example: with type PRO_LITE, no error flag, and a MIURA device
                                // that has an address, this opens the connection screen with that
                                // address, "MIURA", the device's isAllocated, isPaired true, and
                                // PRO_LITE.
                                connectToTerminal(
                                    terminalInfo!!,
                                    TerminalType.PRO_LITE,
                                )
                            }

                            else -> {
                                router.showTerminalInfo(TerminalType.PRO_LITE)
                            }
                        }
                    }
                }

                TerminalType.PRO -> {
                    if (terminalViewModel.hasTerminalError) {
                        router.showTerminalInfo(TerminalType.PRO)
                    } else {
                        when (manufacturer) {
                            Manufacturer.MIURA -> {
                                // Same rule as PRO_LITE: a MIURA manufacturer implies non-null
                                // data, so the assertion holds.
                                connectToTerminal(terminalInfo!!, TerminalType.PRO)
                            }

                            else -> {
                                router.showTerminalInfo(TerminalType.PRO)
                            }
                        }
                    }
                }

                TerminalType.LITE -> {
                    if (terminalViewModel.hasTerminalError) {
                        router.showTerminalInfo(TerminalType.LITE)
                    } else {
                        when (manufacturer) {
                            Manufacturer.MIURA -> {
                                // Same rule as PRO_LITE, with LITE passed as the originating type.
                                connectToTerminal(terminalInfo!!, TerminalType.LITE)
                            }

                            else -> {
                                router.showTerminalInfo(TerminalType.LITE)
                            }
                        }
                    }
                }

                else -> {
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The screen view is recorded on attach, before any view exists, using the constant screen
        // name.
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.PAIRING, getScreenName())
        // The host activity keeps this fragment as its cancel listener, so its cancel action calls
        // onCancel below.
        when (context) {
            is PaymentActivity -> (context).cancelListener = this
            is PairingActivity -> (context).cancelListener = this
            else -> {
                // Any other host fails at attach time with the context's description as the
                // message.
                throw RuntimeException(requireContext().toString())
            }
        }
    }

    override fun onCancel() {
        // getString requires an attached fragment, so the event is skipped once the fragment is
        // detached.
        if (isAdded) {
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.PAIRING,
                getScreenName(),
                mapOf(appendButtonName(getString(R.string.paymentsSdk_cancel_button))),
            )
        }
    }

    /**
     * Every event from this screen, including the cancel press, is tagged TERMINAL_ON.
     */
    override fun getScreenName(): ScreenName = ScreenName.TERMINAL_ON
}
