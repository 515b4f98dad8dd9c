/*
 * Shows a transaction or terminal error on top of ErrorFragment, reading that class's error,
 * dataBinding and trackingViewModel. Retry either dismisses or flags a terminal error and returns
 * to the splash screen, depending on the error type. The receipt button and the link both open the
 * receipt through whichever concrete router is in use, and the link records a press only for
 * whitelist errors. init clears the shared transaction and terminal state after wiring the
 * buttons, and onStart reports the completed screen to OnoSDK with success set to false.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.melvavik.ono.common.OnoSDK
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentErrorBinding
import com.melvavik.payment_ui_sdk.presentation.router.LastTransactionResultRouter
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.presentation.router.Router
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.error.ErrorFragment
import com.melvavik.payment_ui_sdk.screens.error.data.getEventScreenName
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TransactionErrorType
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class TransactionErrorFragment : ErrorFragment<FragmentErrorBinding, Router>() {

  private val transactionViewModel: TransactionViewModel by sharedViewModel()
  private val terminalViewModel: TerminalViewModel by sharedViewModel()

  /**
   * The analytics screen name comes from the error itself, so every tracked event on this screen
   * is tagged by error kind.
   */
  override fun getScreenName() = error.getEventScreenName()

  override fun init() {
    dataBinding.retryButton.setOnClickListener {

      trackingViewModel.trackEvent(
        TrackingHelper.EventType.BUTTON_PRESSED,
        TrackingHelper.FlowType.CHARGE,
        getScreenName(),
        mapOf(
          TrackingHelper.appendButtonName(
            dataBinding.retryButton.text.toString()
          )
        )
      )

      // Copying to a local val lets the is-checks below smart-cast type to reach its inner type
      // field.
      val type = error.type
      when (type) {
        is ErrorType.TransactionError -> when (type.type) {
              TransactionErrorType.HTTP_WHITE_LIST ->  onDismiss()
              else -> onDismiss()
            }
        is ErrorType.TerminalError -> when (type.type) {
              TerminalErrorType.ALLOCATION -> onDismiss()
              else ->  {
                // These view models are activity-scoped through sharedViewModel, so the flag is
                // still set when the splash screen runs.
                terminalViewModel.hasTerminalError = true
                router.showSplash()
            }
            }
        else -> {
          terminalViewModel.hasTerminalError = true
          router.showSplash()
        }
      }
    }

    dataBinding.receiptButton.setOnClickListener {

      trackingViewModel.trackEvent(
        TrackingHelper.EventType.BUTTON_PRESSED,
        TrackingHelper.FlowType.CHARGE,
        getScreenName(),
        mapOf(
          TrackingHelper.appendButtonName(
            dataBinding.receiptButton.text.toString()
          )
        )
      )

      // Only PaymentRouter and LastTransactionResultRouter can show a receipt; with any other
      // router the tap records the event and does nothing else.
      when (router) {
        is PaymentRouter -> (router as PaymentRouter).showReceipt(true)
        is LastTransactionResultRouter -> (router as LastTransactionResultRouter).showReceipt(true)
      }
    }

    dataBinding.link.setOnClickListener {
      val type = error.type
      // The press event is recorded only for HTTP_WHITE_LIST transaction errors, but the receipt
      // below opens for every error type.
      when (type) {
        is ErrorType.TransactionError -> when (type.type) {
          TransactionErrorType.HTTP_WHITE_LIST -> {
            trackingViewModel.trackEvent(
              TrackingHelper.EventType.BUTTON_PRESSED,
              TrackingHelper.FlowType.CHARGE,
              getScreenName(),
              mapOf(
                TrackingHelper.appendButtonName(
                  dataBinding.link.text.toString()
                )
              )
            )
          }
          else -> {
          }
        }
        else -> {
        }
      }

      when (router) {
        is PaymentRouter -> (router as PaymentRouter).showReceipt(true)
        is LastTransactionResultRouter -> (router as LastTransactionResultRouter).showReceipt(true)
      }
    }

    // This runs after the listeners are attached, so the handlers depend on error and router
    // rather than on transaction or terminal state.
    transactionViewModel.clearTransaction()
    terminalViewModel.clearTerminalState()
  }

  override fun onCancel() {
    // getString throws when the fragment is not attached, so the cancel event is recorded only
    // while it is added.
    if (isAdded) {
      trackingViewModel.trackEvent(
        TrackingHelper.EventType.BUTTON_PRESSED,
        TrackingHelper.FlowType.CHARGE,
        getScreenName(),
        mapOf(
          TrackingHelper.appendButtonName(
            getString(R.string.paymentsSdk_cancel_button)
          )
        )
      )
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Recorded in onCreate, so the screen view is counted once for each fragment instance and not
    // on every view recreation.
    trackingViewModel.trackEvent(
      TrackingHelper.EventType.SCREEN_VIEW,
      TrackingHelper.FlowType.CHARGE,
      getScreenName()
    )
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_error, container, false)
    dataBinding.apply {
      lifecycleOwner = this@TransactionErrorFragment
      error = this@TransactionErrorFragment.error
      viewModel = transactionViewModel
    }
    return dataBinding.root
  }

  override fun onStart() {
    super.onStart()
    val clientTxId =
      transactionViewModel.cardTransaction?.clientTransactionId ?: YocoSDK.paymentResult.clientTransactionId
    // False reports the transaction as unsuccessful, the counterpart of the completion screen's
    // true.
    OnoSDK.completedScreenLoaded(clientTxId, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
