/*
 * Shows the screen after a successful transaction. When the transaction view model reports
 * supported receipt types, onResume starts a two-second countdown that opens the receipt screen
 * when it ends, and tapping anywhere on the root view cancels the countdown and opens it at once.
 * Without supported receipt types, a done button records a button-press event and finishes the
 * flow with the payment result attached. onPause stops the countdown, and onStart reports the
 * completed screen to OnoSDK with success set to true.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.ono.common.OnoSDK
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionCompleteBinding
import com.melvavik.payment_ui_sdk.presentation.router.TransactionRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class TransactionCompleteFragment : BaseFragment<TransactionRouter>() {

  private lateinit var dataBinding: FragmentTransactionCompleteBinding
  private val transactionViewModel: TransactionViewModel by sharedViewModel()
  private val trackingViewModel: EventTrackingViewModel by viewModel()
  /**
   * Runs for 2000 ms with a tick every 1000 ms, so onTick sets isRunning while the countdown is
   * active and onFinish clears it before navigating.
   */
  private val timer = object : CountDownTimer(2000, 1000) {

    override fun onTick(millisUntilFinished: Long) {
      isRunning = true
    }

    override fun onFinish() {
      isRunning = false
      // onFinish can fire after the fragment has lost its activity, and in that case navigation is
      // skipped.
      if (activity != null) {
        handleNavigation()
      }
    }
  }
  /**
   * Read by the root click handler to decide whether the countdown still needs cancelling.
   */
  private var isRunning = false

  override fun getScreenName(): TrackingHelper.ScreenName? = TrackingHelper.ScreenName.TRANSACTION_COMPLETE

  private fun handleNavigation() {
    if (transactionViewModel.hasSupportedReceiptTypes()) {
      router.showReceipt()
    }
  }

  override fun init() {
    if (transactionViewModel.hasSupportedReceiptTypes()) {
      dataBinding.root.setOnClickListener {
        // Cancelling first stops onFinish from calling showReceipt a second time after this tap
        // has already navigated.
        if (isRunning) {
          timer.cancel()
        }
        handleNavigation()
      }
    } else {
      dataBinding.doneButton.setOnClickListener {
        trackingViewModel.trackEvent(
          TrackingHelper.EventType.BUTTON_PRESSED,
          TrackingHelper.FlowType.CHARGE, getScreenName(),
          mapOf(
            TrackingHelper.appendButtonName(
              dataBinding.doneButton.text.toString()
            )
          )
        )

        // Finishes with result code 1 and puts the SDK-wide payment result under the TX_RESULT
        // key.
        router.finish(
          1,
          Intent().apply {
            putExtra("TX_RESULT", YocoSDK.paymentResult)
          }
        )
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)
    trackingViewModel.trackEvent(
      TrackingHelper.EventType.SCREEN_VIEW,
      TrackingHelper.FlowType.CHARGE,
      getScreenName()
    )
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_transaction_complete, container, false)
    dataBinding.lifecycleOwner = viewLifecycleOwner
    dataBinding.viewModel = transactionViewModel
    return dataBinding.root
  }

  override fun onResume() {
    super.onResume()
    if (transactionViewModel.hasSupportedReceiptTypes()) {
      timer.start()
    }
  }

  override fun onPause() {
    // Leaving the foreground stops the countdown, so it cannot navigate in the background, and the
    // next onResume restarts it from the full two seconds.
    timer.cancel()
    isRunning = false
    super.onPause()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onStart() {
    super.onStart()
    // Falls back to the SDK payment result's id when there is no card transaction.
    val clientTxId =
      transactionViewModel.cardTransaction?.clientTransactionId ?: YocoSDK.paymentResult.clientTransactionId
    OnoSDK.completedScreenLoaded(clientTxId, true)
  }
}
