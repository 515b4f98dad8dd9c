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
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionRetryAuthBinding
import com.melvavik.payment_ui_sdk.presentation.router.TransactionRouter
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Lets the user retry transaction authorisation or quit. Each button press is tracked before the
 * view model is told.
 */
internal class TransactionRetryAuthFragment : BaseFragment<TransactionRouter>() {

    // View model in shared to PaymentActivity lifecycle
    private val transactionViewModel: TransactionViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    private lateinit var dataBinding: FragmentTransactionRetryAuthBinding

    override fun getScreenName() = ScreenName.TRANSACTION_RETRY_AUTH

    override fun init() {
        // The tracked button name is the label currently shown, so it follows the app's string
        // resources.
        dataBinding.quitButton.setOnClickListener {
            trackingViewModel.trackEvent(
                eventName = EventType.BUTTON_PRESSED,
                flowType = FlowType.CHARGE,
                screenName = getScreenName(),
                additionalProps = mapOf(TrackingHelper.appendButtonName(dataBinding.quitButton.text.toString()))
            )

            // Quitting only informs the view model. Any navigation afterwards is not triggered
            // from this screen.
            transactionViewModel.quitRetryingAuth()
        }

        dataBinding.retryButton.setOnClickListener {
            trackingViewModel.trackEvent(
                eventName = EventType.BUTTON_PRESSED,
                flowType = FlowType.CHARGE,
                screenName = getScreenName(),
                additionalProps = mapOf(TrackingHelper.appendButtonName(dataBinding.retryButton.text.toString()))
            )

            // The retry is requested before navigating, so the processing screen opens with
            // authorisation already restarted.
            transactionViewModel.retryTransactionAuth()
            router.showProcessingTransaction()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Tracked on attach, before any view exists, once per attach.
        trackingViewModel.trackEvent(
            eventName = EventType.SCREEN_VIEW,
            flowType = FlowType.CHARGE,
            screenName = getScreenName()
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_transaction_retry_auth,
            container,
            false
        )

        // Lets LiveData expressions in the layout update with this fragment's lifecycle.
        dataBinding.lifecycleOwner = this

        return dataBinding.root
    }

    /**
     * Called when the view previously created by [.onCreateView] has
     * been detached from the fragment.  The next time the fragment needs to
     * be displayed, a new view will be created.  This is called
     * after [.onStop] and before [.onDestroy].  It is called
     * *regardless* of whether [.onCreateView] returned a
     * non-null view.  Internally it is called after the view's state has been
     * saved but before it has been removed from its parent.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
