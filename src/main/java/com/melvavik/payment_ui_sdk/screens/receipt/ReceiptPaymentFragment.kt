/*
 * Receipt screen after a card charge, never a refund. On top of the base receipt behaviour, it
 * watches the activity-scoped terminal state and saves each terminal that loads successfully. When
 * Done is pressed, it uses that state to choose between showing a terminal update and closing the
 * payment flow with its result. When the screen starts after a successful charge, it reports
 * completion with the transaction's client id.
 */
package com.melvavik.payment_ui_sdk.screens.receipt

import android.content.Context
import android.content.Intent
import com.melvavik.ono.common.OnoSDK
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalUpdating
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ReceiptPaymentFragment : ReceiptBaseFragment() {
    private val isRefund = false

    override val trackingFlowType: FlowType = FlowType.CHARGE
    val trackingDoneButtonPressed = EventType.PAYMENT_APPROVED_BUTTON_PRESSED
    override fun getScreenName(): ScreenName {
            if (fromError) {
                return ScreenName.TRANSACTION_RECEIPT_FAILED
            } else {
                return ScreenName.TRANSACTION_RECEIPT_SUCCESS
            }
        }

    /**
     * Obtained with Koin's sharedViewModel, so its state is shared with the activity's other
     * fragments rather than owned by this one.
     */
    protected val terminalViewModel: TerminalViewModel by sharedViewModel(TerminalViewModel::class)
    internal val transactionViewModel: TransactionViewModel by sharedViewModel(TransactionViewModel::class)

    override fun init() {
        super.init()
        // Observed with the view lifecycle, so the observer is removed when the view is destroyed.
        // Statuses other than SUCCESS, and a SUCCESS with no data, are ignored.
        terminalViewModel.terminal.observe(viewLifecycleOwner) { state ->
            state?.let {
                when (it.status) {
                    ViewState.Status.SUCCESS -> it.data?.let { data ->
                        terminalViewModel.saveCurrentTerminal(data)
                    }
                    else -> {}
                }
            }
        }
        dataBinding.doneButton.setOnClickListener {
            val buttonName = dataBinding.doneButton.text.toString()
            trackingViewModel.trackEvent(
                eventName = trackingDoneButtonPressed,
                flowType = trackingFlowType,
                screenName = getScreenName(),
                additionalProps = mapOf(TrackingHelper.appendButtonName(buttonName))
            )

            // A terminal that is mid-update takes priority: the flow is not finished and no
            // dismissal is reported. A null terminal value counts as not updating.
            if (terminalViewModel.terminalValue?.isTerminalUpdating() == true) {
                (router as PaymentRouter).showTerminalUpdate()
            } else {
                // Dismissal is reported before the result intent goes back with result code 1.
                OnoSDK.transactionDismissed()
                val data = Intent().apply { putExtra("TX_RESULT", YocoSDK.paymentResult) }
                (router as PaymentRouter).finish(1, data)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        delegate = YocoSDK.paymentParams?.receiptDelegate
    }

    override fun isRefund(): Boolean {
        return isRefund
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to the screen reports completion again; a failed
        // charge reports nothing.
        if (!fromError) {
            val clientTransactionId =
                transactionViewModel.cardTransaction?.clientTransactionId ?: YocoSDK.paymentResult.clientTransactionId
            OnoSDK.completedScreenLoaded(clientTransactionId, true)
        }
    }

}
