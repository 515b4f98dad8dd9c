/*
 * Starts a print through PrintViewModel as soon as the fragment attaches, then shows progress
 * while waiting for either a print result or a 15 second timeout. init observes the print state
 * and stops observing at the first state that is not LOADING, so only one outcome is routed.
 * Success finishes the flow with result code 1 and a PrintResult extra, while any error, empty
 * result or null state is sent to the print error screen. The timeout timer starts when the view
 * is inflated and is cancelled in onStop; if it runs out first, a no-response error is shown
 * instead.
 */
package com.melvavik.payment_ui_sdk.screens.print

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.data.result.PrintResult
import com.melvavik.payment_ui_sdk.databinding.FragmentPrintBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState.Status
import com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel
import com.melvavik.payment_ui_sdk.presentation.router.PrintRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.PrintErrorType
import org.koin.androidx.viewmodel.ext.android.viewModel

/***
 *
 * Fragment class to show printing progress
 */
internal class PrintFragment : BaseFragment<PrintRouter>(),
    OnCancelListener {

    private val printViewModel: PrintViewModel by viewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    private lateinit var dataBinding: FragmentPrintBinding
    /**
     * The timer runs for 15000 ms and ticks every 1000 ms, but ticks do nothing, so only the end
     * of the full 15 seconds has any effect.
     */
    private val timer = object: CountDownTimer(15000, 1000) {

        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            printerFailedToRespond()
        }
    }

    override fun getScreenName(): ScreenName {
        return ScreenName.PRINT
    }

    override fun init() {
        printViewModel.print.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // Observing continues through LOADING, but any final state detaches the observer
                // so a later emission cannot route a second time.
                if (it.status != Status.LOADING) printViewModel.print.removeObservers(viewLifecycleOwner)
                when (it.status) {
                    Status.SUCCESS -> {
                        // A SUCCESS state without data is not treated as a printed receipt; it
                        // falls through to the unknown error screen.
                        if (it.data != null) {
                            trackingViewModel.trackEvent(EventType.PRINT_SUCCEEDED, FlowType.PRINTING, getScreenName())
                            // The extra stored under "PRINT_RESULT" is built from
                            // YocoSDK.printParams with success true, so it is null whenever
                            // printParams is null.
                            router.finish(1, Intent().apply {
                                putExtra("PRINT_RESULT", YocoSDK.printParams?.let { PrintResult(it, true, null) })
                            })
                        } else {
                            unknownPrinterError()
                        }
                    }
                    Status.ERROR -> {
                        it.error?.let { error ->
                            trackingViewModel.trackEvent(EventType.PRINT_FAILED, FlowType.PRINTING, getScreenName())
                            router.showPrintError(error)
                        }
                        // An ERROR state that carries no error object would otherwise route
                        // nowhere, so it is mapped to the unknown printer error.
                        if (it.error == null) {
                            unknownPrinterError()
                        }
                    }
                    Status.LOADING -> {}
                }
            } else {
                unknownPrinterError()
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.PRINTING, getScreenName())
        // Printing starts in onAttach, before any view exists, so each attach of this fragment
        // begins a new print request.
        printViewModel.startPrintWithLookup()
    }

    override fun onCancel() {
        if(isAdded) {
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.PRINTING, getScreenName(), mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button))))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding =
            DataBindingUtil.inflate<FragmentPrintBinding>(
                inflater, R.layout.fragment_print, container, false
            ).apply {
                // Starting the countdown at inflation means the 15 seconds are measured from when
                // the progress view is built, not from when printing started in onAttach.
                timer.start()
                lifecycleOwner = this@PrintFragment
                viewModel = printViewModel
            }

        return dataBinding.root
    }

    override fun onStop() {
        super.onStop()
        // Cancelling here stops the timeout from opening the error screen after this fragment has
        // left the foreground.
        timer.cancel()
    }

    fun printerFailedToRespond (){
        router.showPrintError( ErrorBinding().apply {
            type = ErrorType.PrintError(PrintErrorType.OTHER)
            // A timeout is reported as PrintErrorType.OTHER with a no-response message, which
            // keeps it apart from the UNKNOWN cases.
            error = getString(R.string.printErrors_print_error_no_response)
        })
    }

    fun unknownPrinterError(){
        router.showPrintError( ErrorBinding().apply {
            // The UNKNOWN error carries a type but no message text, and it covers null states,
            // empty successes and errors without an error object.
            type = ErrorType.PrintError(PrintErrorType.UNKNOWN)
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
