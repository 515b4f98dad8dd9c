/*
 * Shows a horizontal, snapping carousel of terminal kinds, lets the user pick one and passes the
 * choice to the router. `init` reads an optional `terminal_type` argument into the shared
 * `TerminalViewModel`, wires the select button, registers the last-device observer and then asks
 * the view model to check for a last connected device. On SUCCESS the observer builds or
 * reattaches the carousel and focuses the card derived from that device. The snap listener and
 * item taps keep the focused card in step with scrolling. Tracking events are sent on attach, on
 * select and on cancel.
 */
package com.melvavik.payment_ui_sdk.screens.terminal

import android.content.Context
import android.content.res.TypedArray
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.listeners.OnBaseItemClicked
import com.melvavik.payment_ui_sdk.common.listeners.OnSnapPositionChangeListener
import com.melvavik.payment_ui_sdk.common.listeners.SnapOnScrollListener
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.FragmentTerminalSelectionBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.bluetooth.utils.CirclePagerIndicatorDecoration
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.adapters.TerminalSelectionAdapter
import com.melvavik.payment_ui_sdk.screens.terminal.cells.TerminalSelectionCell
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.ConnectedTerminalInfo
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Passes itself to the adapter as the tap listener, so `onItemClicked` receives cell taps.
 * `onCancel` only records a tracking event.
 */
class TerminalSelectionFragment : BaseFragment<TerminalRouter>(), OnCancelListener,
    OnBaseItemClicked<TerminalSelectionCell> {

    /**
     * Assigned in `onCreateView`, so every method that touches it needs the view to exist already.
     */
    private lateinit var dataBinding: FragmentTerminalSelectionBinding
    private val terminalViewModel: TerminalViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by sharedViewModel()
    /**
     * Stays null until the first SUCCESS state. Null means the carousel has never been built. The
     * field outlives the view, so a recreated view reuses the same adapter and its items.
     */
    private var adapter: TerminalSelectionAdapter? = null
    /**
     * The snap helper and scroll listener are created once per fragment instance and are attached
     * again to each new RecyclerView.
     */
    private val snapHelper = PagerSnapHelper()
    private val snapOnScrollListener =
        SnapOnScrollListener(snapHelper,
            SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL_STATE_IDLE,
            object : OnSnapPositionChangeListener {
                // Each reported snap position becomes the single focused card through
                // `setPrimaryItem`.
                override fun onSnapPositionChange(position: Int) {
                    setPrimaryItem(position)
                }
            }
        )

    override fun init() {
        // The string must exactly match a `TerminalType` constant name, or `valueOf` throws
        // IllegalArgumentException. A missing argument leaves the view model's current type
        // unchanged.
        arguments?.getString("terminal_type")?.let {
            terminalViewModel.terminalType = TerminalType.valueOf(it)
        }

        dataBinding.terminalSelectButton.setOnClickListener {
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.PAIRING, getScreenName(), mapOf(TrackingHelper.appendButtonName(dataBinding.terminalSelectButton.text.toString())))
            // The choice comes from the first visible item, using the same index-to-type order as
            // `initRecycleView`. For example, a carousel settled on the third card gives 2, which
            // maps to PRO. Any other index, including -1 when no item is visible, also maps to
            // PRO.
            val type = when ((dataBinding.recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()) {
                0 -> {
                    TerminalType.NEO
                }
                1 -> {
                    TerminalType.GO
                }
                2 -> {
                    TerminalType.PRO
                }
                3 -> {
                    TerminalType.LITE
                }
                else -> {
                    TerminalType.PRO
                }
            }
            // The chosen type is tracked before routing to its info screen.
            trackingViewModel.trackEvent(EventType.CARD_MACHINE_TYPE_SELECTED,
                FlowType.PAIRING,
                getScreenName(),
                mapOf(TrackingHelper.appendCardMachineType(type)))
            router.showTerminalOnInfo(type)
        }

        // The observer is registered before the check is triggered. It uses `viewLifecycleOwner`,
        // so updates stop when the view is destroyed.
        addLastConnectedDeviceObserver()
        terminalViewModel.checkForLastConnectedDevice()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        dataBinding =
            DataBindingUtil.inflate(
                inflater,
                R.layout.fragment_terminal_selection,
                container,
                false
            )
        // Lets LiveData expressions in the layout follow this fragment's lifecycle.
        dataBinding.lifecycleOwner = this

        return dataBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Builds one cell per entry in the `terminals` string array, reading the image at the same
     * index. A missing image resource id becomes -1. Only the cell whose index equals
     * `lastTerminalType` starts focused.
     */
    private fun initRecycleView(lastTerminalType: Int) {
        adapter = TerminalSelectionAdapter(this)
        val items: MutableList<TerminalSelectionCell> = mutableListOf()
        val titles: Array<String> = (resources.getStringArray(R.array.terminals))
        val images: TypedArray = resources.obtainTypedArray(R.array.terminal_images)

        for (i in titles.indices) {
            val item = TerminalSelectionCell(
                i,
                images.getResourceId(i, -1),
                titles[i],
                when (i) {
                    0 -> TerminalType.NEO
                    1 -> TerminalType.GO
                    2 -> TerminalType.PRO
                    3 -> TerminalType.LITE
                    else -> TerminalType.PRO
                },
                i == lastTerminalType
            )
            items.add(item)
        }

        // TypedArray instances must be recycled after use. This happens once all resource ids have
        // been read.
        images.recycle()
        adapter?.items = items
        dataBinding.recyclerView.addItemDecoration(
            CirclePagerIndicatorDecoration(1)
        )
        snapHelper.attachToRecyclerView(dataBinding.recyclerView)
        dataBinding.recyclerView.addOnScrollListener(snapOnScrollListener)

        dataBinding.recyclerView.adapter = adapter
    }

    /**
     * Tapping a card smooth-scrolls it into place: NEO to 0, GO to 1, PRO and PRO_LITE both to 2,
     * LITE to 3. Any other type is ignored. The snap listener then moves the focus when the scroll
     * settles.
     */
    override fun onItemClicked(data: TerminalSelectionCell) {
        when (data.type) {
            TerminalType.NEO -> {
                dataBinding.recyclerView.smoothScrollToPosition(0)
            }
            TerminalType.PRO_LITE,
            TerminalType.PRO -> {
                dataBinding.recyclerView.smoothScrollToPosition(2)
            }
            TerminalType.LITE -> {
                dataBinding.recyclerView.smoothScrollToPosition(3)
            }
            TerminalType.GO -> {
                dataBinding.recyclerView.smoothScrollToPosition(1)
            }
            else -> {}
        }
    }

    /**
     * Compares each cell's stored position with the snapped position, so exactly the matching cell
     * is focused. A position with no matching cell clears all focus. The `!!` requires the
     * carousel to be built first; callers here only reach it after that. The whole list is then
     * redrawn.
     */
    private fun setPrimaryItem(position: Int) {
        for (item in adapter!!.items) {
            item.focused = position == item.position
        }
        adapter!!.notifyDataSetChanged()
    }

    override fun onCancel() {
        // The `isAdded` check keeps `getString` and tracking from running when the fragment is
        // detached.
        if (isAdded) {
            trackingViewModel.trackEvent(EventType.BUTTON_PRESSED, FlowType.PAIRING, getScreenName(), mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button))))
        }
    }

    private fun addLastConnectedDeviceObserver() {
        terminalViewModel.lastConnectedDevice().observe(viewLifecycleOwner,
            object : Observer<ViewState<ConnectedTerminalInfo>> {
                override fun onChanged(state: ViewState<ConnectedTerminalInfo>?) {
                    state?.let {
                        when (it.status) {
                            ViewState.Status.SUCCESS -> {
                                // Works out the carousel index from the device info. A non-blank
                                // `terminalType` name uses that enum's ordinal. A blank name uses
                                // the view model's type ordinal. Failing that, the manufacturer
                                // decides, so MIURA gives 1, the GO slot. Having neither field
                                // gives 3. Null data falls back to the view model's type ordinal.
                                val position = it.data?.let {
                                    when {
                                        it.terminalType != null -> {
                                            (if (!it.terminalType.isNullOrBlank()) {
                                                TerminalType.valueOf(it.terminalType)
                                            } else {
                                                terminalViewModel.terminalType
                                            }).ordinal
                                        }
                                        it.manufacturer != null -> {
                                            // Carousel positions: 0 NEO, 1 GO, 2 PRO, 3 LITE
                                            when (it.manufacturer) {
                                                Manufacturer.DSPREAD -> {
                                                    0
                                                }
                                                Manufacturer.MIURA -> {
                                                    1
                                                }
                                                Manufacturer.DATECS -> {
                                                    2
                                                }
                                                else -> {
                                                    3
                                                }
                                            }
                                        }
                                        else -> {
                                            3
                                        }
                                    }
                                } ?: terminalViewModel.terminalType.ordinal
                                // The first success builds the carousel. Later successes reattach
                                // the existing adapter, snap helper and listener to the current
                                // RecyclerView. The decoration is added only when none is present,
                                // so repeated states do not stack indicators.
                                if (adapter == null) {
                                    initRecycleView(position)
                                } else {
                                    dataBinding.recyclerView.adapter = adapter
                                    if (dataBinding.recyclerView.itemDecorationCount == 0) {
                                        dataBinding.recyclerView.addItemDecoration(
                                            CirclePagerIndicatorDecoration(1)
                                        )
                                    }
                                    snapHelper.attachToRecyclerView(dataBinding.recyclerView)
                                    dataBinding.recyclerView.addOnScrollListener(
                                        snapOnScrollListener
                                    )
                                    adapter?.notifyDataSetChanged()
                                }
                                // Jumps without animation, then sets the focus directly instead of
                                // waiting for a snap callback.
                                dataBinding.recyclerView.scrollToPosition(position)
                                setPrimaryItem(position)
                            }
                            else -> {
                            }
                        }
                    }
                }
            })
    }

    override fun getScreenName(): ScreenName {
        return ScreenName.TERMINAL_SELECT
    }

    /**
     * The screen view is recorded as soon as the fragment is attached, before any view exists.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.PAIRING, getScreenName())
    }
}
