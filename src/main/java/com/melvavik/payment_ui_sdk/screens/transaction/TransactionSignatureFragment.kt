/*
 * Shows the signature-capture step of a charge and hands the drawn signature to the shared
 * transaction state. The Done and Clear buttons follow the SignatureView callbacks: onSigned
 * enables them and onClear disables them. Done records a button event, passes the bitmap to
 * TransactionViewModel and also stores it in YocoSDK.signature. An observer on the transaction
 * then routes to the processing screen once the binding reports a signature submission. The host
 * must be a PaymentActivity, because the fragment registers itself as that activity's cancel
 * listener, and a cancel press shows the transaction warning.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionSignatureBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.isSubmittingSignature
import com.melvavik.payment_ui_sdk.presentation.router.TransactionRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.transaction.views.SignatureView

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TransactionSignatureFragment :
    BaseFragment<TransactionRouter>(),
    SignatureView.OnSignedListener, OnCancelListener {

    /**
     * Assigned in onCreateView, so it must not be read before the view is inflated, or a lateinit
     * access exception is thrown.
     */
    private lateinit var dataBinding: FragmentTransactionSignatureBinding

    /**
     * Activity-scoped through Koin, so this screen sees the same transaction state as the other
     * screens of the flow.
     */
    private val transactionViewModel by sharedViewModel<TransactionViewModel>()
    /**
     * Fragment-scoped, so each screen gets its own tracking instance.
     */
    private val trackingViewModel by viewModel<EventTrackingViewModel>()

    override fun getScreenName() = TrackingHelper.ScreenName.TRANSACTION_SIGNATURE

    /**
     * Reads dataBinding and viewLifecycleOwner, so it can only run once onCreateView has returned.
     */
    override fun init() {
        dataBinding.clearButton.setOnClickListener {
            dataBinding.signatureView.clear()
        }

        dataBinding.doneButton.setOnClickListener {
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.CHARGE,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(dataBinding.doneButton.text.toString()))
            )

            // The bitmap is read once, and that same object goes both to the view model and to the
            // SDK-wide field.
            val signature = dataBinding.signatureView.signatureBitmap
            transactionViewModel.submitSignature(signature)
            YocoSDK.signature = signature
        }
        dataBinding.signatureView.onSignedListener = this

        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed. Only
        // a SUCCESS state whose data is a TransactionBinding that is submitting a signature
        // navigates; every other status is ignored.
        transactionViewModel.transaction.observe(viewLifecycleOwner, Observer {
            when(it?.status) {
                ViewState.Status.SUCCESS -> {
                    it.data?.let { aTransactionBinding ->
                        if(aTransactionBinding is TransactionBinding) {
                            if (aTransactionBinding.isSubmittingSignature()) {
                                router.showProcessingTransaction()
                            }
                        }
                    }
                }
                else -> {}
            }
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.CHARGE,
            getScreenName()
        )

        // Any other host cannot receive cancel callbacks, so attaching fails at once with the
        // context's description as the message.
        if (context is PaymentActivity) {
            context.cancelListener = this
        } else {
            throw RuntimeException(requireContext().toString())
        }
    }

    override fun onCancel() {
        // The activity keeps this listener, so the guard skips tracking and navigation when the
        // fragment is no longer added.
        if(isAdded) {
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.CHARGE,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )
            router.showTransactionWarning()
        }
    }

    /**
     * Once the pad is empty there is nothing to submit or clear, so both buttons are disabled
     * until onSigned runs again.
     */
    override fun onClear() {
        dataBinding.doneButton.isEnabled = false
        dataBinding.clearButton.isEnabled = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dataBinding = DataBindingUtil.inflate<FragmentTransactionSignatureBinding>(inflater, R.layout.fragment_transaction_signature, container, false)

        dataBinding.lifecycleOwner = this

        return dataBinding.root
    }

    /**
     * Intentionally empty, because the buttons only react to a finished stroke.
     */
    override fun onStartSigning() {
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches this fragment from the view so that no further signing callbacks reach it.
        dataBinding.signatureView.onSignedListener = null
    }

    override fun onSigned() {
        dataBinding.doneButton.isEnabled = true
        dataBinding.clearButton.isEnabled = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
