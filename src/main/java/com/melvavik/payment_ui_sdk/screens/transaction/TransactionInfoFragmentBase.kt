/*
 * Drives the card-presentation step from two LiveData streams of the activity-scoped
 * TransactionViewModel. The transaction stream is read only on SUCCESS with TransactionBinding
 * data: PRESENT_CARD is tracked once per fragment instance, SELECT_EMV_APP asks for the
 * application list, and any processing state closes the EMV dialog and routes on. A non-empty list
 * opens a dialog whose row tap tracks, selects by index and dismisses. getScreenName picks the
 * tracking screen from the transaction's state and prompt mode at the moment each event is sent.
 */
package com.melvavik.payment_ui_sdk.screens.transaction

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.melvavik.ono.common.modules.transaction.enums.CardPromptMode
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.databinding.DialogEmvSelectionBinding
import com.melvavik.payment_ui_sdk.databinding.FragmentTransactionBinding
import com.melvavik.payment_ui_sdk.databinding.ItemEmvBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Present-card screen of a charge: amount, the reader's prompt image and its text. While the card
 * is read it stays here; the reader asking for an EMV application opens the selection dialog, and
 * once the payment is being authorised the flow moves to processing. Cancel asks for confirmation.
 */
open class TransactionInfoFragmentBase : BaseFragment<PaymentRouter>(), OnCancelListener {

    companion object {
        /**
         * States after card reading, shown on the processing screen (which also leads on to the
         * signature).
         */
        private val processingStates = setOf(
            TransactionState.AUTHORIZING,
            TransactionState.PROCESSING,
            TransactionState.STATELESS_PROCESSING,
            TransactionState.PROCESSING_ARPC,
            TransactionState.FINALIZING,
            TransactionState.SIGNATURE_REQUIRED
        )
    }

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var dataBinding: FragmentTransactionBinding
    /**
     * Koin's sharedViewModel scopes this and the next view model to the activity, so other screens
     * of the payment flow see the same instances; the layout binds to both.
     */
    private val terminalViewModel: TerminalViewModel by sharedViewModel()
    private val transactionViewModel: TransactionViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    /**
     * The EMV dialog last opened; dismissed on a processing state and in onDestroyView, and
     * checked so a repeated list does not stack a second dialog.
     */
    private var emvDialog: AlertDialog? = null
    /**
     * Kept on the fragment instance and not reset with the view, so re-emissions of PRESENT_CARD,
     * including the latest value replayed to a new observer, send the event once.
     */
    private var presentCardTracked = false

    /**
     * Follows what the reader asks for: PIN, application choice or the card prompt mode.
     */
    override fun getScreenName(): ScreenName {
        // Null before a card transaction exists: every comparison below is then false and the
        // prompt mode is null, so the name falls to TRANSACTION_TAP_INSERT_SWIPE.
        val transaction = transactionViewModel.cardTransaction
        return when {
            // PIN and application choice are checked before the prompt mode, so a transaction in
            // ENTER_PIN with INSERT_ONLY reports TRANSACTION_ENTER_PIN, not TRANSACTION_INSERT.
            transaction?.state == TransactionState.ENTER_PIN ||
                transaction?.state == TransactionState.ENTER_PIN_FINAL -> ScreenName.TRANSACTION_ENTER_PIN
            transaction?.state == TransactionState.SELECT_EMV_APP -> ScreenName.TRANSACTION_APPLICATION_SELECTION
            else -> when (transaction?.cardPresentationMode) {
                CardPromptMode.INSERT_ONLY, CardPromptMode.INCORRECT_PIN_INSERT_ONLY -> ScreenName.TRANSACTION_INSERT
                CardPromptMode.SWIPE, CardPromptMode.SWIPE_ONLY,
                CardPromptMode.SWIPE_ONLY_WITH_FORCED_PIN -> ScreenName.TRANSACTION_SWIPE
                CardPromptMode.INSERT_OR_SWIPE,
                CardPromptMode.INSERT_OR_SWIPE_WITH_FORCED_PIN -> ScreenName.TRANSACTION_INSERT_SWIPE
                else -> ScreenName.TRANSACTION_TAP_INSERT_SWIPE
            }
        }
    }

    override fun init() {
        // Bound to the view's lifecycle, so the observer goes with the view; loading and error
        // statuses, and data of another type, are ignored.
        transactionViewModel.transaction.observe(viewLifecycleOwner, Observer { state ->
            if (state?.status != ViewState.Status.SUCCESS) return@Observer
            val binding = state.data as? TransactionBinding ?: return@Observer
            when (binding.state) {
                TransactionState.PRESENT_CARD -> {
                    if (!presentCardTracked) {
                        presentCardTracked = true
                        trackingViewModel.trackEvent(EventType.TRANSACTION_PRESENT_CARD, FlowType.CHARGE, getScreenName())
                    }
                }
                TransactionState.SELECT_EMV_APP -> transactionViewModel.getEMVApplicationList()
                in processingStates -> {
                    // Dismissed first so a dialog still open does not stay above the processing
                    // screen.
                    emvDialog?.dismiss()
                    // Called for every emission of a processing state while this observer is
                    // active, for example once for AUTHORIZING and again for PROCESSING.
                    router.showProcessingTransaction()
                }
                else -> {}
            }
        })

        // The list is loaded once per transaction, when the reader first asks for a choice.
        transactionViewModel.emvList().observe(viewLifecycleOwner, Observer { state ->
            if (state?.status == ViewState.Status.SUCCESS) {
                // A null or empty list opens nothing.
                state.data?.takeIf { it.isNotEmpty() }?.let { showEMVSelection(it) }
            }
        })
    }

    private fun showEMVSelection(applications: List<String>) {
        // A second list emission while the dialog is up leaves the open one in place.
        if (emvDialog?.isShowing == true) return
        val dialogBinding = DialogEmvSelectionBinding.inflate(layoutInflater, null, false)
        // Not cancelable, so back or a tap outside cannot close it; it goes away only on a row
        // tap, a processing state or the view's destruction.
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogBinding.root)
            .setCancelable(false)
            .create()
        // The adapter reports a position into the same applications list, so index 2 tracks the
        // third name and selects application 2.
        dialogBinding.selectionList.adapter = EMVAdapter(applications) { index ->
            trackingViewModel.trackEvent(
                EventType.APPLICATION_SELECTED,
                FlowType.CHARGE,
                ScreenName.TRANSACTION_APPLICATION_SELECTION,
                mapOf(TrackingHelper.appendButtonName(applications[index]))
            )
            transactionViewModel.selectEMVApplication(index)
            dialog.dismiss()
        }
        // Stored before show so the guard above and the dismiss calls elsewhere reach this dialog.
        emvDialog = dialog
        dialog.show()
        trackingViewModel.trackEvent(EventType.APPLICATION_SELECTION_SHOWN, FlowType.CHARGE, ScreenName.TRANSACTION_APPLICATION_SELECTION)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must be PaymentActivity so that it can forward cancel presses here.
        if (context is PaymentActivity) {
            context.cancelListener = this
        } else {
            // Any other host fails attachment, with the context's string as the message.
            throw RuntimeException(context.toString())
        }
    }

    override fun onCancel() {
        // The activity keeps this listener, so a cancel can arrive while the fragment is detached.
        if (isAdded) {
            // getString needs an attached fragment, which the isAdded guard provides.
            trackingViewModel.trackEvent(
                EventType.BUTTON_PRESSED,
                FlowType.CHARGE,
                getScreenName(),
                mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_cancel_button)))
            )
            router.showTransactionWarning()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_transaction, container, false)
        // Needed for the layout's LiveData expressions to update; the view's lifecycle stops them
        // along with the view.
        dataBinding.lifecycleOwner = viewLifecycleOwner
        dataBinding.terminalViewModel = terminalViewModel
        dataBinding.transactionViewModel = transactionViewModel
        return dataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The prompt images depend on the reader type the router passes on.
        arguments?.getString("terminal_type")?.let {
            // valueOf throws IllegalArgumentException for a string that names no TerminalType;
            // without the argument the shared view model keeps its previous type.
            terminalViewModel.terminalType = TerminalType.valueOf(it)
        }
        trackingViewModel.trackEvent(EventType.SCREEN_VIEW, FlowType.CHARGE, getScreenName())
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // Dismissed so the dialog does not outlive the view, and cleared so a new view's first
        // list is not blocked by the isShowing guard.
        emvDialog?.dismiss()
        emvDialog = null
        super.onDestroyView()
    }

    /**
     * Rows of the EMV application dialog; a tap passes the row's index on.
     */
    private class EMVAdapter(
        private val applications: List<String>,
        private val onSelected: (Int) -> Unit
    ) : RecyclerView.Adapter<EMVAdapter.ViewHolder>() {

        class ViewHolder(val binding: ItemEmvBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(ItemEmvBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            /**
             * The row binds the application's name as its cell.
             */
            holder.binding.cell = applications[position]
            /**
             * Applies the binding now, so a recycled row shows the new name when it is laid out
             * rather than after the next frame.
             */
            holder.binding.executePendingBindings()
            holder.binding.root.setOnClickListener {
                // The position is read at tap time; it is NO_POSITION (-1) while the row is
                // detached from the adapter, and then the tap passes nothing on.
                holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onSelected)
            }
        }

        override fun getItemCount() = applications.size
    }
}
