/*
 * Shows a swipeable carousel of pairing troubleshooting cards and a retry button that goes back to
 * the splash screen. The card text and images are picked by the terminal type. That type is
 * written to the shared terminal view model from the "terminal_type" argument before
 * super.onViewCreated runs, and initRecycleView reads it. init builds the carousel, wires retry,
 * then clears the shared transaction and terminal state. A fragment-scoped tracking view model
 * records the screen view on attach, retry presses and cancel.
 */
package com.melvavik.payment_ui_sdk.screens.bluetooth

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.SnapHelper
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentBluetoothTroubleshootingBinding
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.bluetooth.adapters.TroubleshootingAdapter
import com.melvavik.payment_ui_sdk.screens.bluetooth.cells.TroubleshootingCell
import com.melvavik.payment_ui_sdk.screens.bluetooth.utils.CirclePagerIndicatorDecoration
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class BluetoothTroubleshootingFragment :
    BaseFragment<TerminalRouter>(),
    OnCancelListener {

    /**
     * sharedViewModel gives the same Koin instance the host activity and sibling fragments use,
     * unlike the tracking view model below, which belongs to this fragment only.
     */
    private val terminalViewModel by sharedViewModel<TerminalViewModel>()
    private val transactionViewModel by sharedViewModel<TransactionViewModel>()
    private val trackingViewModel by viewModel<EventTrackingViewModel>()

    private lateinit var dataBinding: FragmentBluetoothTroubleshootingBinding
    /**
     * Stays null until initRecycleView creates it, hence the safe call when assigning items.
     */
    private var adapter: TroubleshootingAdapter? = null

    override fun getScreenName() = TrackingHelper.ScreenName.TERMINAL_TROUBLESHOOTING

    override fun init() {
        initRecycleView()
        // The tracked button name is the button's displayed text, so it follows the current
        // locale.
        dataBinding.retryButton.setOnClickListener {
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.PAIRING,
                getScreenName(),
                mapOf(
                    TrackingHelper.appendButtonName(
                        dataBinding.retryButton.text.toString()
                    )
                )
            )
            router.showSplash()
        }

        // Clearing runs after initRecycleView, so the terminal type has already been read to build
        // the cards.
        transactionViewModel.clearTransaction()
        terminalViewModel.clearTerminalState()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(
            eventName = TrackingHelper.EventType.SCREEN_VIEW,
            flowType = TrackingHelper.FlowType.PAIRING,
            screenName = getScreenName()
        )
    }

    /**
     * getString needs the fragment to be attached and throws IllegalStateException otherwise, so
     * tracking is skipped when isAdded is false.
     */
    override fun onCancel() {
        // Tracking the pairing close
        if (isAdded) {
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.BUTTON_PRESSED,
                TrackingHelper.FlowType.PAIRING,
                getScreenName(),
                mapOf(
                    TrackingHelper.appendButtonName(
                        getString(
                            R.string.paymentsSdk_cancel_button
                        )
                    )
                )
            )
        }
    }

    private fun initRecycleView() {
        adapter = TroubleshootingAdapter()

        val cells = mutableListOf<TroubleshootingCell>()

        // One colour array serves both terminal types and is indexed in step with the text and
        // image arrays.
        val backgroundColors = resources.obtainTypedArray(R.array.troubleshooting_colors)
        val textStrings: Array<String> =
            if (terminalViewModel.terminalType == TerminalType.GO)
                resources.getStringArray(R.array.troubleshooting_strings)
            else
                resources.getStringArray(R.array.troubleshooting_strings_other)
        // Entry i becomes the cell's image, while entry i of backgroundColors becomes its
        // background colour.
        val images =
            if (terminalViewModel.terminalType == TerminalType.GO)
                resources.obtainTypedArray(R.array.troubleshooting_images)
            else
                resources.obtainTypedArray(R.array.troubleshooting_images_other)

        // The text array's length sets the card count. getResourceId returns -1 when an index is
        // past the end of a shorter typed array. For example, with five strings and four images,
        // the fifth cell gets image -1.
        for (i in textStrings.indices) {
            val imageResourceId = images.getResourceId(i, -1)
            val textString = textStrings[i]
            val backgroundColorId = backgroundColors.getResourceId(i, -1)

            val cell =
                TroubleshootingCell(imageResourceId, textString, backgroundColorId)
            cells.add(cell)
        }
        // Both typed arrays go back to the pool here, so they must not be read after this point.
        images.recycle()
        backgroundColors.recycle()
        adapter?.items = cells

        // Falls back to phone behaviour when the fragment has no context.
        val isTablet: Boolean = context?.resources?.getBoolean(R.bool.isTablet) ?: false

        val portrait = Configuration.ORIENTATION_PORTRAIT
        val orientation = resources.configuration.orientation

        // Any orientation other than portrait, including undefined, uses the landscape count. That
        // count only feeds the dot indicator, not the number of cards.
        val cardCount = if (orientation == portrait) {
            resources.getInteger(R.integer.troubleshoot_card_count_portrait)
        } else {
            resources.getInteger(R.integer.troubleshoot_card_count_landscape)
        }

        // The branches differ only in the snap helper. LinearSnapHelper lets a fling move past
        // several cards before snapping to the nearest one. PagerSnapHelper moves at most one card
        // per fling.
        if (isTablet) {
            val snapHelper: SnapHelper = LinearSnapHelper()
            snapHelper.attachToRecyclerView(dataBinding.recyclerView)
            dataBinding.recyclerView.addItemDecoration(
                CirclePagerIndicatorDecoration(
                    cardCount
                )
            )
            dataBinding.recyclerView.adapter = adapter
        } else {
            val snapHelper: SnapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(dataBinding.recyclerView)
            dataBinding.recyclerView.addItemDecoration(
                CirclePagerIndicatorDecoration(
                    cardCount
                )
            )
            dataBinding.recyclerView.adapter = adapter
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        dataBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_bluetooth_troubleshooting,
            container,
            false
        )

        // Setting the lifecycle owner lets LiveData expressions in the layout refresh. The
        // layout's viewModel variable is the shared transaction view model.
        dataBinding.apply {
            lifecycleOwner = this@BluetoothTroubleshootingFragment
            viewModel = transactionViewModel
        }
        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // valueOf throws IllegalArgumentException for a name that matches no TerminalType
        // constant. With no argument, the type already held by the shared view model is kept.
        arguments?.getString("terminal_type")?.let {
            terminalViewModel.terminalType = TerminalType.valueOf(it)
        }
        super.onViewCreated(view, savedInstanceState)
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
