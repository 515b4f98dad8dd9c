/*
 * Shows a warning screen in the charge flow that lets the user either cancel the payment or
 * continue. A screen view is recorded when the fragment attaches, and the layout is inflated with
 * data binding and bound to the transaction view model. That view model comes from the activity
 * scope, so the bound layout reads the same transaction state as the other screens. In init, each
 * button records a button press before acting: cancel finishes the router with result code 4 and
 * the SDK payment result, and continue goes back.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionWarningBinding
import com.melvavik.payment_ui_sdk.presentation.router.TransactionRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TransactionWarningFragment : BaseFragment<TransactionRouter>() {

    /**
     * Koin's sharedViewModel returns the activity-scoped instance, so this is the same object the
     * surrounding transaction screens use, not a fresh one.
     */
    private val transactionViewModel: TransactionViewModel by sharedViewModel()
    /**
     * Scoped to this fragment only, since it is used just to send tracking events from this
     * screen.
     */
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    /**
     * Set in onCreateView; init reads it, so init must run only after onCreateView has assigned
     * it.
     */
    private lateinit var dataBinding: FragmentTransactionWarningBinding

    override fun getScreenName(): ScreenName = ScreenName.TRANSACTION_WARNING

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Recorded in onAttach, so the screen view is tracked once per attach rather than each
        // time the view is recreated.
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.CHARGE, getScreenName())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_transaction_warning,
            container,
            false
        )
        // Without a lifecycle owner, LiveData used in the layout's binding expressions would not
        // update the views.
        dataBinding.lifecycleOwner = this
        dataBinding.viewModel = transactionViewModel

        return dataBinding.root
    }

    override fun init() {
        dataBinding.cancelButton.setOnClickListener {
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.CHARGE,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )
            // The payment result object is changed in place by apply, so its errorMessage stays
            // set to the cancellation text for any later reader, and it is then put in the Intent
            // under "TX_RESULT".
            router.finish(
                4,
                Intent().putExtra(
                    "TX_RESULT",
                    YocoSDK.paymentResult.apply {
                        errorMessage = getString(R.string.cancelled_error_message)
                    }
                )
            )
        }

        dataBinding.continueButton.setOnClickListener {
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.CHARGE,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(dataBinding.continueButton.text.toString()))
            )
            // Leaves the payment result untouched and only returns to the previous screen.
            router.back()
        }
    }
}
