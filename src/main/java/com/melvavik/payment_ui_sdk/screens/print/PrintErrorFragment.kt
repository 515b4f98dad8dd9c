/*
 * Shows the print failure screen on top of the shared ErrorFragment by inflating the print error
 * layout and binding the inherited error value into it. A screen view is tracked once when the
 * fragment is created. The retry button logs its visible label and then asks the router to go back
 * to the print screen, while a cancel press is only logged when the fragment is still attached.
 */
package com.melvavik.payment_ui_sdk.screens.print

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.FragmentPrintErrorBinding
import com.melvavik.payment_ui_sdk.presentation.printing.PrintViewModel
import com.melvavik.payment_ui_sdk.presentation.router.PrintRouter
import com.melvavik.payment_ui_sdk.screens.error.ErrorFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

/***
 *
 * Fragment class to display print error
 */

internal class PrintErrorFragment:  ErrorFragment <FragmentPrintErrorBinding, PrintRouter>() {

    private val printViewModel: PrintViewModel by viewModel()

    override fun getScreenName(): ScreenName {
        return ScreenName.PRINT
    }

    override fun init() {
        dataBinding.retryButton.setOnClickListener {
            // The tracked button name comes from the button's current text, so the logged label
            // matches whatever text the layout shows at press time.
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.PRINTING, getScreenName(), mapOf(TrackingHelper.appendButtonName(dataBinding.retryButton.text.toString())))
            router.showPrint()
        }
    }

    override fun onCancel() {
        // getString needs an attached context and throws on a detached fragment, so the cancel
        // event is dropped once the fragment is no longer added.
        if(isAdded) {
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.PRINTING, getScreenName(), mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button))))
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logged in onCreate rather than onCreateView, so rebuilding the view on the same instance
        // does not log a second screen view.
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.PRINTING, getScreenName())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        dataBinding = DataBindingUtil.inflate<FragmentPrintErrorBinding>(
            inflater, R.layout.fragment_print_error, container, false
        ).apply {
            // Setting the lifecycle owner lets LiveData used in the layout update the view, and
            // the error copied from the fragment supplies the message the layout displays.
            lifecycleOwner = this@PrintErrorFragment
            error = this@PrintErrorFragment.error
        }

        return dataBinding.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }
}
