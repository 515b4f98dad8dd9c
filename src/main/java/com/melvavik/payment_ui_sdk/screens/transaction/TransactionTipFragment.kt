/*
 * Shows the tip step of a charge on a layout bound to the activity-shared TerminalViewModel. It
 * records a screen view when attached and registers itself as the cancel listener of the hosting
 * PaymentActivity, failing for any other host. When a cancel is pressed, it only records the
 * button event and does not navigate. Before the base view setup runs, it copies the terminal_type
 * argument into the view model.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalTipBinding
import com.melvavik.payment_ui_sdk.presentation.router.TransactionRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TransactionTipFragment :
    BaseFragment<TransactionRouter>(), OnCancelListener  {

    private lateinit var dataBinding: FragmentTerminalTipBinding

    /**
     * Fragment-scoped, so each screen gets its own tracking instance.
     */
    private val trackingViewModel by viewModel<EventTrackingViewModel>()

    /**
     * Activity-scoped, so the terminal type set here is visible to the other screens that share
     * this view model.
     */
    private val terminalViewModel by sharedViewModel<TerminalViewModel>()

    override fun getScreenName() = TrackingHelper.ScreenName.TRANSACTION_ADD_TIP

    /**
     * Intentionally empty, because the layout is driven by the data binding to terminalViewModel.
     */
    override fun init() {


    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.CHARGE,
            getScreenName()
        )

        // The activity must expose cancelListener; any other context stops attachment with a
        // RuntimeException.
        if (context is PaymentActivity) {
            context.cancelListener = this
        } else {
            throw RuntimeException(requireContext().toString())
        }

    }

    override fun onCancel() {
        // The guard skips tracking when the fragment is detached but still held as the activity's
        // listener.
        if(isAdded) {
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.CHARGE,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dataBinding = DataBindingUtil.inflate<FragmentTerminalTipBinding>(inflater, R.layout.fragment_terminal_tip, container, false)

        dataBinding.lifecycleOwner = this
        // The layout reads terminal state straight from this shared instance.
        dataBinding.terminalViewModel = terminalViewModel

        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The argument must be the exact name of a TerminalType constant, because valueOf throws
        // IllegalArgumentException for any other string. A missing argument leaves the current
        // terminalType unchanged.
        arguments?.getString("terminal_type")?.also { terminalType ->
            terminalViewModel.terminalType = TerminalType.valueOf(terminalType)
        }

        // Runs after terminalType is set, so the base class sees the updated value.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
