/*
 * Shows the terminal pairing info screen and hands the user on to the terminal list. On attach it
 * logs a screen view and registers itself as the cancel listener of its host, which must be a
 * PaymentActivity or a PairingActivity. The layout is bound to a TerminalViewModel shared with the
 * host activity. A terminal_type argument, when present, is written into that view model before
 * the base class's onViewCreated runs. The info button logs its own label as a button press and
 * then asks the router for the terminal list, while a cancel from the host only logs a press.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalInfoBinding
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TerminalPairingFragment : BaseFragment<TerminalRouter>(), OnCancelListener {
    private lateinit var dataBinding: FragmentTerminalInfoBinding
    /**
     * Activity-scoped through Koin, so the terminal type set here lands in the same instance that
     * other fragments of the host get with sharedViewModel.
     */
    private val terminalViewModel: TerminalViewModel by sharedViewModel()
    /**
     * Scoped to this fragment alone, unlike the terminal view model.
     */
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    override fun getScreenName(): TrackingHelper.ScreenName {
        return TrackingHelper.ScreenName.TERMINAL_PAIRING
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.PAIRING,
            getScreenName()
        )
        // Any other host fails with a RuntimeException carrying the context's string form, so the
        // fragment cannot be attached anywhere else.
        when (context) {
            is PaymentActivity -> context.cancelListener = this
            is PairingActivity -> context.cancelListener = this
            else -> throw RuntimeException(requireContext().toString())
        }
    }

    override fun init() {
        dataBinding.pairingInfoButton.setOnClickListener {
                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.PAIRING,
                    getScreenName(),
                    mapOf(TrackingHelper.appendButtonName(dataBinding.pairingInfoButton.text.toString()))
                )
            router.showTerminalList()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_terminal_info,
            container,
            false
        )

        dataBinding.lifecycleOwner = this
        dataBinding.viewModel = terminalViewModel

        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        arguments?.getString("terminal_type")?.let {
            // valueOf throws IllegalArgumentException for a string that names no TerminalType
            // constant; without the argument the view model keeps whatever type it already had.
            terminalViewModel.terminalType = TerminalType.valueOf(it)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCancel() {
        // getString needs the fragment to be attached, so a cancel that arrives after the fragment
        // is removed is skipped rather than logged.
        if (isAdded) {
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.PAIRING,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )
        }
    }
}
