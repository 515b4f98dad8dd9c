/*
 * Shared receipt screen for the payment and refund flows. It inflates the receipt layout, reads a
 * from_error flag from the arguments and hands the receipt container a delegate that subclasses
 * assign in their onAttach. Button presses and print errors come back through the two handler
 * interfaces. Each one is logged as a tracking event under the subclass's flow type and screen
 * name, and print errors also fill and reveal a snackbar inside the layout. onCreateView must run
 * before init, because init writes to the lateinit binding.
 */
package com.melvavik.payment_ui_sdk.screens.receipt

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.databinding.DataBindingUtil
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.data.delegates.ReceiptDelegate
import com.melvavik.payment_ui_sdk.data.enums.SupportedReceiptType
import com.melvavik.payment_ui_sdk.databinding.FragmentReceiptBinding
import com.melvavik.payment_ui_sdk.presentation.router.Router
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.receipt.views.ReceiptContainerView
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class ReceiptBaseFragment : BaseFragment<Router>(), ReceiptContainerView.ReceiptButtonHandler,
    ReceiptContainerView.ReceiptPrintErrorHandler {

    /**
     * Assigned in onCreateView; reading it before then throws, because it is lateinit.
     */
    protected lateinit var dataBinding: FragmentReceiptBinding
    protected val trackingViewModel: EventTrackingViewModel by viewModel(EventTrackingViewModel::class)
    /**
     * Null here. Subclasses set it after super.onAttach, so it is in place by onViewCreated, where
     * the receipt container is bound only if it is non-null.
     */
    protected var delegate: ReceiptDelegate? = null

    /**
     * Set only in init from the arguments; a missing key or a null bundle both give false.
     * Subclasses use it to choose between the failed and success screen names.
     */
    protected var fromError: Boolean = false
        private set

    abstract val trackingFlowType: FlowType

    override fun init() {
        fromError = arguments?.getBoolean("from_error", false) ?: false
        dataBinding.fromError = fromError
        dataBinding.isRefund = isRefund()
        // Hide the soft keyboard when the background is tapped
        dataBinding.mainContainer?.setOnClickListener {
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
                it.windowToken,
                0
            )
        }

        // Hidden by default and shown only when the current printer config has a settings action;
        // a null config or a null config value leaves the link hidden.
        dataBinding.printerSettingsLink?.visibility = View.GONE
        YocoSDK.printerConfig?.value?.let { printerConfig ->
            if (printerConfig.settingsAction != null) {
                dataBinding.printerSettingsLink?.visibility = View.VISIBLE
            }
        }
        dataBinding.printerSettingsLink?.setOnClickListener {
            // The config is read again when the link is clicked rather than captured in init, so
            // the action opened is whichever one is current then. With no action or no delegate,
            // the click does nothing.
            YocoSDK.printerConfig?.value?.let { info ->
                val pi = info.settingsAction
                if (pi != null) {
                    delegate?.openPrinterSettings(pi, context)
                }
            }

        }
    }

    abstract fun isRefund(): Boolean

    override fun onAttach(context: Context) {
        super.onAttach(context)

        trackingViewModel.trackEvent(
            EventType.SCREEN_VIEW,
            flowType = trackingFlowType,
            screenName = getScreenName()
        )
    }

    /**
     * Each of the four handled receipt types logs its own event with a fixed button label; any
     * other type is ignored and logs nothing.
     */
    override fun onButtonClicked(type: SupportedReceiptType) {
        when (type) {
            SupportedReceiptType.EMAIL -> {
                trackingViewModel.trackEvent(
                    eventName = EventType.EMAIL_RECEIPT_SEND,
                    flowType = trackingFlowType,
                    screenName = getScreenName(),
                    additionalProps = mapOf(TrackingHelper.appendButtonName("Send Email"))
                )
            }
            SupportedReceiptType.SMS -> {
                trackingViewModel.trackEvent(
                    eventName = EventType.SMS_RECEIPT_SEND,
                    flowType = trackingFlowType,
                    screenName = getScreenName(),
                    additionalProps = mapOf(TrackingHelper.appendButtonName("Send SMS"))
                )
            }
            SupportedReceiptType.PRINT -> {
                trackingViewModel.trackEvent(
                    eventName = EventType.PRINT_RECEIPT,
                    flowType = trackingFlowType,
                    screenName = getScreenName(),
                    additionalProps = mapOf(TrackingHelper.appendButtonName("Print"))
                )
            }
            SupportedReceiptType.VIEW -> {
                trackingViewModel.trackEvent(
                    eventName = EventType.VIEW_RECEIPT,
                    flowType = trackingFlowType,
                    screenName = getScreenName(),
                    additionalProps = mapOf(TrackingHelper.appendButtonName("View"))
                )
            }
            else -> {}
        }
    }


    /**
     * Blanks the text and fades the snackbar and its cancel button to fully transparent, undoing
     * onPrintError.
     */
    override fun onClearPrintError() {
        dataBinding.snackbarText?.text = ""
        dataBinding.snackbar?.alpha = 0F
        dataBinding.snackbarCancelButton?.alpha = 0F
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dataBinding = DataBindingUtil.inflate<FragmentReceiptBinding>(
            inflater,
            R.layout.fragment_receipt,
            container,
            false
        )
        // Lets LiveData used in the layout's binding expressions be observed with this fragment's
        // lifecycle.
        dataBinding.lifecycleOwner = this
        return dataBinding.root
    }

    /**
     * Logs the error event with the Print label, then puts the message in the snackbar and makes
     * the snackbar and its cancel button fully opaque.
     */
    override fun onPrintError(message: String) {
        trackingViewModel.trackEvent(
            eventName = EventType.PRINT_ERROR_SHOWN,
            flowType = trackingFlowType,
            screenName = getScreenName(),
            additionalProps = mapOf(TrackingHelper.appendButtonName("Print"))
        )

        dataBinding.snackbarText?.text = message
        dataBinding.snackbar?.alpha = 1F
        dataBinding.snackbarCancelButton?.alpha = 1F
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Cancel only fades the snackbar out and leaves its text in place, unlike
        // onClearPrintError.
        dataBinding.snackbarCancelButton?.setOnClickListener {
            dataBinding.snackbar?.alpha = 0F
            dataBinding.snackbarCancelButton?.alpha = 0F
        }

        // Starts transparent, so the snackbar stays invisible until onPrintError shows it.
        dataBinding.snackbar?.alpha = 0F
        dataBinding.snackbarCancelButton?.alpha = 0F

        // The first argument is false only for the refund subclass. This fragment is passed as
        // both the button handler and the print-error handler.
        delegate?.let { delegate ->
            dataBinding.receiptContainer.bind(this !is ReceiptRefundFragment, delegate, this, this)
        }
    }
}
