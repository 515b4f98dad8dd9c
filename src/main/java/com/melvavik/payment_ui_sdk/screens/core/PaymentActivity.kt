/*
 * Runs the payment flow screen, turning status updates from the bluetooth, terminal and
 * transaction view models into router navigation and result codes for the integrator. onCreate
 * registers LiveData observers by the shared payment type: card registers all three and QR only
 * the transaction one. Each observer branches on the ViewState status and the router's current
 * route to pick the next screen. Exits go through router.finish with an Intent holding the shared
 * paymentResult under "TX_RESULT", and its errorMessage is overwritten just before each finish.
 * Bluetooth enabling uses a five-second timer and a settings-screen launcher whose flags the
 * bluetooth observer consumes, and refused location permission ends the flow with code 5.
 */
package com.melvavik.payment_ui_sdk.screens.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.melvavik.ono.common.modules.qr.enums.QRTransactionState
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.transaction.enums.TransactionState
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.isBluetoothOff
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.isBluetoothOn
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalConnected
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalRequestingTip
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalUpdating
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.QRTransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.TransactionBinding
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.isTransactionAborting
import com.melvavik.payment_ui_sdk.presentation.binding.transaction.isTransactionInitializing
import com.melvavik.payment_ui_sdk.presentation.bluetooth.BluetoothViewModel
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.connectedStates
import com.melvavik.shared.extensions.TAG
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

/**
 * Implements both EasyPermissions callback interfaces, so the permission results forwarded in
 * onRequestPermissionsResult arrive at the overrides below.
 */
class PaymentActivity : BaseActivity(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    /**
     * The cancel button calls this in both of its branches, before any finish, and it is the only
     * signal a transaction screen gets of a cancel tap.
     */
    var cancelListener: OnCancelListener? = null

    /**
     * Koin builds this lazily with this activity as its parameter, so the first use creates it.
     * All navigation and every finish in this class go through it.
     */
    val router: PaymentRouter by inject {
        parametersOf(this)
    }

    /**
     * Only authenticated() is read here, to decide whether a bluetooth error should do anything at
     * all.
     */
    private val authenticationViewModel: AuthenticationViewModel by viewModel()
    private val bluetoothViewModel: BluetoothViewModel by viewModel()
    private val terminalViewModel: TerminalViewModel by viewModel()
    private val transactionViewModel: TransactionViewModel by viewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    /**
     * Set true when the bluetooth settings screen returns. The bluetooth observer resets it on the
     * next success, or on a splash-route error, and uses it to tell a settings return apart from
     * other status changes.
     */
    private var bluetoothSettingsRequest = false
    /**
     * True from the timer's first tick until onFinish, a successful bluetooth update or onDestroy.
     * While it is true, a successful bluetooth status jumps to terminal selection.
     */
    private var isTimerRunning = false
    /**
     * Set when the permission rationale is declined, so the next onPermissionsDenied skips its
     * deny-button tracking once and clears the flag.
     */
    private var rationale = false

    /**
     * A five-second window after the user taps turn on, ticking once a second. If a successful
     * bluetooth status arrives first, the observer cancels the timer and onFinish never runs.
     */
    private val bluetoothTimer = object : CountDownTimer(5000, 1000) {
        override fun onFinish() {
            isTimerRunning = false

            // Bluetooth still off once the timer ends: offer the bluetooth settings screen
            bluetoothViewModel.bluetoothStatusValue?.let {
                if (it.isBluetoothOff()) {
                    showBluetoothSettingsDialog()
                }
            }
        }

        // Ticks only mark the timer as running; the remaining milliseconds are not used.
        override fun onTick(millisUntilFinished: Long) {
            isTimerRunning = true
        }
    }

    /**
     * Reacts only when the user is waiting on bluetooth, either through the timer or after
     * returning from settings. Other success updates and every LOADING update do nothing.
     */
    private fun addBluetoothStatusObserver() {
        bluetoothViewModel.bluetoothStatus.observe(this) { viewState ->
            viewState?.let {
                when (it.status) {
                    ViewState.Status.LOADING -> {
                    }
                    ViewState.Status.SUCCESS -> {
                        if (it.data != null) {
                            // Both flags are reset and the timer cancelled before navigating, so a
                            // later success update does not open terminal selection a second time.
                            if (isTimerRunning || bluetoothSettingsRequest) {
                                bluetoothSettingsRequest = false
                                isTimerRunning = false
                                bluetoothTimer.cancel()
                                router.showTerminalSelection()
                            }
                        }
                    }
                    ViewState.Status.ERROR -> {
                        val currentRoute = router.currentRoute
                        // A null authentication value counts as not authenticated, so the error is
                        // ignored entirely.
                        if (authenticationViewModel.authenticated().value?.data == true) {
                            // On the splash route an error ends the flow only when it follows a
                            // settings return; any other error there is ignored.
                            if (currentRoute == R.id.splash) {
                                if (bluetoothSettingsRequest) {
                                    bluetoothSettingsRequest = false
                                    val intent = Intent()
                                    // The message comes from the view state's error and may be
                                    // null, which clears any earlier message.
                                    YocoSDK.paymentResult.errorMessage =
                                        it.error?.error
                                    intent.putExtra(
                                        "TX_RESULT",
                                        YocoSDK.paymentResult
                                    )
                                    // Finishes with code 8, a code used nowhere else in this
                                    // activity.
                                    router.finish(8, intent)
                                }
                            } else {
                                // Away from splash, a bluetooth error shows the BLUETOOTH_OFF
                                // terminal error screen instead of finishing.
                                val errorBinding = ErrorBinding()
                                errorBinding.type =
                                    ErrorType.TerminalError(TerminalErrorType.BLUETOOTH_OFF)
                                router.showError(errorBinding)
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * Only CARD and QR register anything, so any other payment type leaves the activity with no
     * observers and no status update ever navigates. The view models are added as lifecycle
     * observers so they follow this activity's lifecycle; QR skips the bluetooth and terminal
     * ones.
     */
    private fun addGlobalObservers() {
        when (YocoSDK.paymentType) {
            PaymentType.CARD -> {
                addBluetoothStatusObserver()
                addTerminalObserver()
                addTransactionObserver()
                lifecycle.addObserver(bluetoothViewModel)
                lifecycle.addObserver(terminalViewModel)
                lifecycle.addObserver(transactionViewModel)
            }
            PaymentType.QR -> {
                addTransactionObserver()
                lifecycle.addObserver(transactionViewModel)
            }
            else -> {}
        }
    }

    private fun addTerminalObserver() {
        terminalViewModel.terminal.observe(this) { viewState ->
            viewState?.let {
                when (it.status) {
                    ViewState.Status.LOADING -> {
                    }
                    ViewState.Status.SUCCESS -> {
                        it.data?.let { terminalBinding ->
                            if (terminalBinding.state.connectedStates()) {
                                if (terminalBinding.isTerminalUpdating()) {
                                    // An update in progress only interrupts setup screens. On the
                                    // transaction, result, error and receipt routes the update
                                    // screen is held back so it does not replace them.
                                    when (router.currentRoute) {
                                        R.id.transaction_complete,
                                        R.id.transaction_warning,
                                        R.id.error_info,
                                        R.id.transaction_info,
                                        R.id.transaction_processing,
                                        R.id.receipt -> {
                                            // do nothing, keep displaying current screen
                                        }
                                        else -> router.showTerminalUpdate()
                                    }
                                } else if (terminalBinding.isTerminalRequestingTip()) {
                                    // The tip screen is skipped for the manufacturer tested here.
                                    // Terminals from other manufacturers get it, keyed by their
                                    // type.
                                    if (terminalBinding.manufacturer != Manufacturer.DSPREAD) {
                                        router.showTerminalTip(terminalBinding.type)
                                    }
                                }
                            }
                        }
                    }
                    ViewState.Status.ERROR -> {
                        // A terminal error navigates only when the bluetooth status is known and
                        // on. With bluetooth off or unknown, nothing here runs and the terminal
                        // state is not cleared.
                        bluetoothViewModel.bluetoothStatusValue?.let { bluetoothViewState ->
                            if (bluetoothViewState.isBluetoothOn()) {
                                // Nothing happens while the error screen is already showing, which
                                // keeps repeated errors from pushing more error screens.
                                if (router.currentRoute != R.id.error_info) {
                                    // Proceeds when the completed flag is null or false, which
                                    // covers everything short of a completed transaction. A
                                    // finished payment is never replaced by a terminal error
                                    // screen.
                                    if (transactionViewModel.transaction.value?.data?.isCompleted == null ||
                                        (
                                            transactionViewModel.transaction.value?.data?.isCompleted != null &&
                                                !(
                                                    transactionViewModel.transaction.value?.data?.isCompleted!!
                                                )
                                            )
                                    ) {
                                        // A failed update takes priority over how the connection
                                        // was started: it is tracked as TERMINAL_UPDATED and the
                                        // error screen is shown.
                                        if (it.error?.type is ErrorType.TerminalError &&
                                            (it.error?.type as ErrorType.TerminalError).type == TerminalErrorType.UPDATE_FAILED
                                        ) {
                                            trackTerminalError(
                                                it.error,
                                                TrackingHelper.EventType.TERMINAL_UPDATED,
                                            )
                                            it.error?.let { errorBinding ->
                                                router.showError(errorBinding)
                                            }
                                        } else {
                                            // A failed reconnect to a saved terminal is tracked as
                                            // CONNECTING_FAILED and sends the user back to
                                            // terminal selection with true passed.
                                            if (terminalViewModel.fromSavedTerminal) {
                                                if (it.error?.type is ErrorType.TerminalError &&
                                                    (it.error?.type as ErrorType.TerminalError).type == TerminalErrorType.UPDATE_FAILED
                                                ) {
                                                    trackTerminalError(
                                                        it.error,
                                                        TrackingHelper.EventType.TERMINAL_UPDATED,
                                                    )
                                                    it.error?.let { errorBinding ->
                                                        router.showError(errorBinding)
                                                    }
                                                } else {
                                                    trackTerminalError(
                                                        it.error,
                                                        TrackingHelper.EventType.CONNECTING_FAILED,
                                                    )
                                                    router.showTerminalSelection(true)
                                                }
                                            } else if (terminalViewModel.fromTerminalTypeSelection !=
                                                null
                                            ) {
                                                // Tracked with the default event, which
                                                // trackTerminalError picks from the terminal's
                                                // paired flag.
                                                trackTerminalError(it.error)
                                                if (it.error?.type is ErrorType.TerminalError &&
                                                    (it.error?.type as ErrorType.TerminalError).type == TerminalErrorType.UPDATE_FAILED
                                                ) {
                                                    trackTerminalError(
                                                        it.error,
                                                        TrackingHelper.EventType.TERMINAL_UPDATED,
                                                    )
                                                    it.error?.let { errorBinding ->
                                                        router.showError(errorBinding)
                                                    }
                                                } else {
                                                    // GO and NEO return to the terminal list, PRO and
                                                    // LITE to the info screen for that type, and any
                                                    // other value to terminal selection with true.
                                                    when (terminalViewModel.fromTerminalTypeSelection) {
                                                        TerminalType.GO -> router.showTerminalList()
                                                        TerminalType.PRO -> router.showTerminalInfo(
                                                            TerminalType.PRO,
                                                        )
                                                        TerminalType.LITE -> router.showTerminalInfo(
                                                            TerminalType.LITE,
                                                        )
                                                        TerminalType.NEO -> router.showTerminalList()
                                                        else -> router.showTerminalSelection(true)
                                                    }
                                                }
                                            } else {
                                                // With no pairing origin recorded, a flagged
                                                // terminal error leads to troubleshooting for the
                                                // current terminal type. Otherwise the plain error
                                                // screen is shown and the error is tracked as
                                                // CONNECTING_FAILED.
                                                if (terminalViewModel.hasTerminalError) {
                                                    trackTerminalError(it.error)
                                                    router.showTroubleshooting(terminalViewModel.terminalValue?.type)
                                                } else {
                                                    trackTerminalError(
                                                        it.error,
                                                        TrackingHelper.EventType.CONNECTING_FAILED,
                                                    )
                                                    it.error?.let { errorBinding ->
                                                        router.showError(errorBinding)
                                                    }
                                                }
                                            }
                                            // The terminal state is cleared once the error has
                                            // been routed.
                                            terminalViewModel.clearTerminalState()
                                        }
                                    }
                                    // Runs for every terminal error handled away from the error
                                    // screen, including when the transaction is already completed
                                    // and nothing was routed. On the routing path it follows the
                                    // clear above.
                                    terminalViewModel.clearTerminalState()
                                }
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * One LiveData carries both kinds of transaction: card flows receive TransactionBinding and QR
     * flows receive QRTransactionBinding, each handled in its own branch.
     */
    private fun addTransactionObserver() {
        transactionViewModel.transaction.observe(this) { viewState ->
            viewState?.let {
                Log.d("ViewSTate",viewState.toString())
                when (it.status) {
                    ViewState.Status.LOADING -> {
                    }
                    ViewState.Status.SUCCESS -> {
                        it.data?.let { transaction ->
                            transaction.clientTransactionId?.let {
                                YocoSDK.clientTransactionId?.let { storedClientTransactionId ->
                                    if (it.contains(storedClientTransactionId)) {
                                        YocoSDK.clientTransactionId = it
                                    }
                                }
                            }

                            if (transaction is TransactionBinding) {
                                // Starting a card transaction needs a connected terminal. A
                                // terminal that is present but not connected sends the user back
                                // to selection, and with no terminal data the update is ignored.
                                if (transaction.isTransactionInitializing()) {
                                    val terminalBinding =
                                        terminalViewModel.terminal.value?.data
                                    if (terminalBinding != null && terminalBinding.isTerminalConnected()) {
                                        // Marks the card transaction as started; the ERROR branch
                                        // below clears this flag for card payments.
                                        transactionViewModel.transactionStarted = true
                                        // This optional integrator callback receives the terminal
                                        // details as a map and is skipped when not set.
                                        YocoSDK.paymentParams?.pairingCompletion?.let { pairingCompletion ->
                                            pairingCompletion.invoke(
                                                // terminal details are only shared outside live builds
                                                if ("internal".contains("live")) {
                                                    emptyMap()
                                                } else {
                                                    mapOf(
                                                        "address" to terminalBinding.address,
                                                        "serialNumber" to terminalBinding.serialNumber,
                                                        "manufacturer" to terminalBinding.manufacturer?.name,
                                                        "model" to terminalBinding.type?.name,
                                                        "connectionError" to terminalBinding.connectionError,
                                                        "connected" to terminalBinding.isTerminalConnected(),
                                                    )
                                                },
                                            )
                                        }
                                        // The start screen is chosen by the terminal's type, which
                                        // may be null.
                                        router.showStartTransaction(terminalBinding.type)
                                    } else if (terminalBinding != null) {
                                        router.showTerminalSelection(true)
                                    }
                                } else if (TransactionState.completedStates.contains(transaction.state) &&
                                    transaction.isCompleted
                                ) {
                                    // determine result code
                                    val resultCode =
                                        when (transaction.state) {
                                            // APPROVED gives 1 and ABORTED gives 4; every other
                                            // state in completedStates falls through to 3.
                                            TransactionState.APPROVED -> 1
                                            TransactionState.ABORTED -> 4
                                            else -> 3
                                        }

                                    // The integrator is notified for every completed outcome,
                                    // before any navigation. The errorMessage is taken from the
                                    // view state's error, which may be null.
                                    YocoSDK.paymentParams?.transactionCompleteNotifier?.let { notifyIntegrator ->
                                        YocoSDK.paymentResult.errorMessage =
                                            it.error?.error
                                        notifyIntegrator(
                                            resultCode,
                                            YocoSDK.paymentResult,
                                        )
                                    }
                                    // Logged whether or not a notifier was set.
                                    Timber.tag(TAG())
                                        .i("Notified integrator of completed transaction")

                                    // Only an approval navigates from here. Aborted and other
                                    // outcomes notify the integrator and leave the current screen
                                    // in place.
                                    if (resultCode == 1) {
                                        trackingViewModel.trackEvent(
                                            TrackingHelper.EventType.TRANSACTION_APPROVED,
                                            TrackingHelper.FlowType.CHARGE,
                                            null,
                                        )

                                        // The receipt screen is used only when the view model
                                        // reports supported receipt types; otherwise the complete
                                        // screen is shown.
                                        if (transactionViewModel.hasSupportedReceiptTypes()) {
                                            router.showReceipt(false)
                                        } else {
                                            router.showCompleteTransaction()
                                        }
                                    }
                                }
                            } else if (transaction is QRTransactionBinding) {
                                // QR states other than APPROVED do nothing in this observer. With
                                // a null state, the update only changes the cancel button.
                                transaction.state?.let { state ->
                                    when (state) {
                                        QRTransactionState.APPROVED -> {
                                            // determine result code
                                            val resultCode =
                                                when (state) {
                                                    // Inside the APPROVED branch this when always yields
                                                    // 1.
                                                    QRTransactionState.APPROVED -> 1
                                                    QRTransactionState.CANCELLED -> 4
                                                    else -> 3
                                                }

                                            // Only a completed approved QR transaction notifies
                                            // and navigates; an approved but incomplete one waits
                                            // for a later update.
                                            if (it.data?.isCompleted == true) {
                                                YocoSDK.paymentParams?.transactionCompleteNotifier?.let { notifyIntegrator ->
                                                    YocoSDK.paymentResult.errorMessage =
                                                        it.error?.error
                                                    notifyIntegrator(
                                                        resultCode,
                                                        YocoSDK.paymentResult,
                                                    )
                                                }

                                                trackingViewModel.trackEvent(
                                                    TrackingHelper.EventType.TRANSACTION_APPROVED,
                                                    TrackingHelper.FlowType.CHARGE,
                                                    null,
                                                )

                                                if (transactionViewModel.hasSupportedReceiptTypes()) {
                                                    router.showReceipt(false)
                                                } else {
                                                    router.showCompleteTransaction()
                                                }
                                            }
                                        }
                                        else -> {}
                                    }
                                }
                            }

                            // Runs for every successful update of either kind, after any
                            // navigation, so the cancel button always follows the latest
                            // transaction's abortable flag.
                            showCancelButton(transaction.isAbortable)
                        }
                    }
                    ViewState.Status.ERROR -> {
                        // Each append helper yields a key/value pair. The detail starts with the
                        // TRANSACTION error type and gains state, message and machine type only
                        // when each is present.
                        val eventDetail = mutableMapOf(
                            TrackingHelper.appendErrorType(
                                TrackingHelper.EventErrorType.TRANSACTION,
                            ),
                        )

                        it.data?.userDescription?.let { userDescription ->
                            eventDetail += TrackingHelper.appendTransactionState(userDescription)
                        }

                        it.error?.error?.let { error ->
                            eventDetail += TrackingHelper.appendErrorMessage(error)
                        }

                        terminalViewModel.fromTerminalTypeSelection?.let { terminalType ->
                            eventDetail += TrackingHelper.appendCardMachineType(terminalType)
                        }

                        trackingViewModel.trackEvent(
                            TrackingHelper.EventType.TRANSACTION_FAILED,
                            TrackingHelper.FlowType.CHARGE,
                            null,
                            eventDetail,
                        )

                        // Clears the flag set when a card transaction was initialized; QR payments
                        // never set it in this observer.
                        if (YocoSDK.paymentType == PaymentType.CARD &&
                            transactionViewModel.transactionStarted
                        ) {
                            transactionViewModel.transactionStarted = false
                        }
                        // The error screen appears only when an error binding exists. An ERROR
                        // state without one is tracked but leaves the screen unchanged.
                        it.error?.let { errorBinding ->
                            router.showError(errorBinding)
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * The exit used when the bluetooth settings screen is refused or cannot be opened: it tracks
     * the close button, then finishes with code 4 and the bluetooth-not-enabled message.
     */
    private fun closeBluetoothSettings() {
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.BUTTON_PRESSED,
            TrackingHelper.FlowType.CHARGE,
            TrackingHelper.ScreenName.BLUETOOTH_SETTINGS,
            mapOf(TrackingHelper.appendButtonName(getString(R.string.common_close_button)))
        )

        val intent = Intent()
        YocoSDK.paymentResult.errorMessage =
            getString(R.string.bluetooth_not_enabled_error_message)
        intent.putExtra(
            "TX_RESULT",
            YocoSDK.paymentResult
        )
        router.finish(4, intent)
    }

    /**
     * Teardown shared by finish and onDestroy, so it can run more than once for one activity. The
     * transaction listener is stopped for every payment type.
     */
    private fun onSDKClosed() {
        when (YocoSDK.paymentType) {
            PaymentType.CARD -> {
                val cardTransaction = transactionViewModel.cardTransaction
                // A missing card transaction is also cancelled. A completed transaction, or one
                // already aborting, is left alone. Terminal state is cleared and its listener
                // stopped either way.
                if (cardTransaction == null ||
                    (
                        !cardTransaction.isCompleted &&
                            !cardTransaction.isTransactionAborting()
                        )
                ) {
                    transactionViewModel.cancelTransaction()
                }
                terminalViewModel.clearTerminalState()
                terminalViewModel.stopListener()
            }
            PaymentType.QR -> {
                val qrTransaction = transactionViewModel.qrTransaction
                // A QR transaction is cancelled unless it has completed, and also when none
                // exists.
                if (qrTransaction == null || !qrTransaction.isCompleted) {
                    transactionViewModel.cancelTransaction()
                }
            }
            else -> {}
        }
        transactionViewModel.stopListener()
    }

    /**
     * Shown by the timer when bluetooth is still off. It cannot be cancelled, so the user must
     * pick settings or close.
     */
    private fun showBluetoothSettingsDialog() {
        val mBuilder = AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(getString(R.string.paymentsSdk_bluetooth_settings_prompt))
            .setPositiveButton(getString(R.string.paymentsSdk_settings)) { _, _ ->
                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.CHARGE,
                    TrackingHelper.ScreenName.BLUETOOTH_SETTINGS,
                    mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_settings)))
                )

                val intent = Intent()
                intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
                // If no activity handles the bluetooth settings action, or launching still throws,
                // the flow ends through closeBluetoothSettings and the user is not left with
                // nothing on screen.
                if (intent.resolveActivity(packageManager) != null) {
                    try {
                        bluetoothSettingsResult.launch(intent)
                    } catch (e: ActivityNotFoundException) {
                        Timber.e(e)
                        closeBluetoothSettings()
                    }
                } else {
                    closeBluetoothSettings()
                }
            }
            .setNegativeButton(getString(R.string.common_close_button)) { _, _ ->
                closeBluetoothSettings()
            }
        mBuilder.show()

        // The screen view is tracked right after show(), which returns without waiting for a
        // button.
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.CHARGE,
            TrackingHelper.ScreenName.BLUETOOTH_SETTINGS
        )
    }

    /**
     * Calling start on a running CountDownTimer starts it over from five seconds.
     */
    private fun startBluetoothEnabledTimer() {
        bluetoothTimer.start()
    }

    /**
     * Tracks nothing when terminal data is absent. Without an explicit event, a paired terminal
     * gives CONNECTING_FAILED and an unpaired one PAIRING_FAILED. The detail always carries the
     * VALIDATION error type.
     */
    private fun trackTerminalError(
        errorBinding: ErrorBinding?,
        event: TrackingHelper.EventType? = null,
    ) {
        terminalViewModel.terminal.value?.data?.let {
            trackingViewModel.trackEvent(
                event ?: if (it.isPaired) {
                    TrackingHelper.EventType.CONNECTING_FAILED
                } else {
                    TrackingHelper.EventType.PAIRING_FAILED
                },
                TrackingHelper.FlowType.PAIRING,
                null,
                mutableMapOf(
                    TrackingHelper.appendErrorType(
                        TrackingHelper.EventErrorType.VALIDATION,
                    ),
                ).apply {
                    errorBinding?.error?.let { error ->
                        this += TrackingHelper.appendErrorMessage(error)
                    }
                    terminalViewModel.fromTerminalTypeSelection?.let { terminalType ->
                        this += TrackingHelper.appendCardMachineType(terminalType)
                    }
                },
            )
        }
    }

    /**
     * super.finish runs first, then the shared parameters are cleared, SDK_DISMISS is tracked,
     * router listeners are dropped and onSDKClosed runs. onSDKClosed reads the payment type after
     * clearParameters, so whatever clearParameters leaves there picks its branch.
     */
    override fun finish() {
        super.finish()
        YocoSDK.clearParameters()
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SDK_DISMISS,
            TrackingHelper.FlowType.CHARGE,
            null
        )
        router.clearListeners()
        onSDKClosed()
    }

    /**
     * Handles only the app settings screen opened by AppSettingsDialog. Returning without fine
     * location finishes with code 5; returning with it leaves the flow where it was.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // returning from the app settings screen without the location permission
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE &&
            !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            val errorIntent = Intent()
            YocoSDK.paymentResult.errorMessage =
                getString(R.string.permission_denied_error_message)
            errorIntent.putExtra(
                "TX_RESULT",
                YocoSDK.paymentResult,
            )
            router.finish(5, errorIntent)
        }
    }

    /**
     * Back is ignored on block-back screens. On the root screen it finishes the whole activity
     * through the finish teardown; elsewhere it pops one screen.
     */
    override fun onBackPressed() {
        if (!router.isInBlockBackScreen()) {
            if (router.isInRootScreen()) {
                finish()
            } else {
                router.back()
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The portrait_only boolean resource decides the lock, so it can differ by resource
        // qualifier.
        if (resources.getBoolean(R.bool.portrait_only)) {
            // Lock orientation to portrait mode
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_payment)

        // Observers are registered before the cancel button is wired. LiveData delivers the
        // current values once the activity is at least started.
        addGlobalObservers()

        // Outside transaction screens a cancel ends the flow with code 4 and the cancelled
        // message. Inside them only the listener hears it, and the current screen decides what
        // happens.
        findViewById<ImageView>(R.id.cancel_button)!!.setOnClickListener {
            if (!router.isInTransactionScreen()) {
                cancelListener?.onCancel()
                val intent = Intent()
                YocoSDK.paymentResult.errorMessage =
                    getString(R.string.cancelled_error_message)
                intent.putExtra(
                    "TX_RESULT",
                    YocoSDK.paymentResult,
                )
                router.finish(4, intent)
            } else {
                cancelListener?.onCancel()
            }
        }

        // Tracked on every onCreate, so a recreated activity tracks another start.
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.TRANSACTION_START,
            TrackingHelper.FlowType.CHARGE,
            null
        )
    }

    override fun onDestroy() {
        // Cancelling the timer first stops onFinish from opening the settings dialog on a
        // destroyed activity; the teardown then runs before super.
        bluetoothTimer.cancel()
        isTimerRunning = false
        onSDKClosed()
        super.onDestroy()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Permanent denial opens the app settings dialog, and its return is checked in
        // onActivityResult. Any other denial ends the flow with code 5.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog
                .Builder(this)
                .setPositiveButton(getString(R.string.paymentsSdk_settings))
                .setNegativeButton(getString(R.string.common_close_button))
                .build()
                .show()
        } else {
            // After onRationaleDenied, the deny-button event is skipped once and the flag is
            // cleared.
            if (!rationale) {
                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.CHARGE,
                    TrackingHelper.ScreenName.LOCATION_PERMISSION,
                    mapOf(
                        TrackingHelper.appendButtonName(
                            getString(R.string.paymentsSdk_deny_button),
                        ),
                    ),
                )
            } else {
                rationale = false
            }
            val errorIntent = Intent()
            YocoSDK.paymentResult.errorMessage =
                getString(R.string.permission_denied_error_message)
            errorIntent.putExtra(
                "TX_RESULT",
                YocoSDK.paymentResult,
            )
            router.finish(5, errorIntent)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Grants are only tracked; nothing navigates here.
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.BUTTON_PRESSED,
            TrackingHelper.FlowType.CHARGE,
            TrackingHelper.ScreenName.LOCATION_PERMISSION,
            mapOf(
                TrackingHelper.appendButtonName(
                    getString(R.string.paymentsSdk_allow_button),
                ),
            ),
        )
    }

    override fun onRationaleAccepted(requestCode: Int) {
        // Resetting the flag means a later denial tracks the deny button again.
        rationale = false
    }

    override fun onRationaleDenied(requestCode: Int) {
        // Declining the rationale ends the flow with code 5 at once and sets the flag that
        // onPermissionsDenied reads.
        rationale = true
        val errorIntent = Intent()
        YocoSDK.paymentResult.errorMessage =
            getString(R.string.permission_denied_error_message)
        errorIntent.putExtra(
            "TX_RESULT",
            YocoSDK.paymentResult,
        )
        router.finish(5, errorIntent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        // EasyPermissions dispatches the results to the granted and denied callbacks on the
        // receiver passed last, which is this activity.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this,
        )
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation is delegated to the router, and its Boolean tells the framework whether it
        // was handled.
        return router.navigationUp()
    }

    fun setConnectingToSavedTerminal(fromSavedTerminal: Boolean) {
        // Read by the terminal error handling, which sends a failed saved-terminal reconnect back
        // to selection.
        terminalViewModel.fromSavedTerminal = fromSavedTerminal
    }

    fun setConnectingToSavedTerminalFromSelection(fromTerminalSelection: TerminalType?) {
        // A non-null type makes terminal errors route by that type and adds it to tracked error
        // details; null turns both off.
        terminalViewModel.fromTerminalTypeSelection = fromTerminalSelection
    }

    fun showBluetoothDialog() {
        // Turn on asks the bluetooth view model to enable bluetooth and starts the five-second
        // timer. Close ends the flow with code 4 and the bluetooth-not-enabled message.
        val mBuilder = AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(getString(R.string.paymentsSdk_bluetooth_enable_prompt))
            .setPositiveButton(getString(R.string.paymentsSdk_turn_on)) { _, _ ->
                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.CHARGE,
                    TrackingHelper.ScreenName.ENABLE_BLUETOOTH,
                    mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_turn_on))),
                )
                // turn on bluetooth (will be handled by viewModel)
                bluetoothViewModel.enableBluetooth()
                // start delay to check for bluetooth state afterwards
                startBluetoothEnabledTimer()
            }
            .setNegativeButton(getString(R.string.common_close_button)) { _, _ ->
                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.CHARGE,
                    TrackingHelper.ScreenName.ENABLE_BLUETOOTH,
                    mapOf(TrackingHelper.appendButtonName(getString(R.string.common_close_button))),
                )
                val intent = Intent()
                YocoSDK.paymentResult.errorMessage =
                    getString(R.string.bluetooth_not_enabled_error_message)
                intent.putExtra(
                    "TX_RESULT",
                    YocoSDK.paymentResult,
                )
                router.finish(4, intent)
            }

        mBuilder.show()

        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.CHARGE,
            TrackingHelper.ScreenName.ENABLE_BLUETOOTH
        )
    }

    fun showCancelButton(show: Boolean) {
        // The !! throws if the layout has no cancel_button. GONE removes the button from layout
        // rather than only hiding it.
        this.findViewById<ImageView>(R.id.cancel_button)!!.visibility =
            when (show) {
                true -> View.VISIBLE
                false -> View.GONE
            }
    }

    fun showLocationDialog() {
        // Both buttons end the flow with code 4 and the location-not-enabled message. Turn on
        // starts the location settings activity first, then finishes.
        val mBuilder = AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(getString(R.string.paymentsSdk_location_enable_prompt))
            .setPositiveButton(getString(R.string.paymentsSdk_turn_on)) { _, _ ->
                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.CHARGE,
                    TrackingHelper.ScreenName.ENABLE_LOCATION,
                    mapOf(TrackingHelper.appendButtonName(getString(R.string.paymentsSdk_turn_on))),
                )
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                val intent = Intent()
                YocoSDK.paymentResult.errorMessage =
                    getString(R.string.location_not_enabled_error_message)
                intent.putExtra(
                    "TX_RESULT",
                    YocoSDK.paymentResult,
                )
                router.finish(4, intent)
            }
            .setNegativeButton(getString(R.string.common_close_button)) { _, _ ->
                trackingViewModel.trackEvent(
                    TrackingHelper.EventType.BUTTON_PRESSED,
                    TrackingHelper.FlowType.CHARGE,
                    TrackingHelper.ScreenName.ENABLE_LOCATION,
                    mapOf(TrackingHelper.appendButtonName(getString(R.string.common_close_button))),
                )
                val intent = Intent()
                YocoSDK.paymentResult.errorMessage =
                    getString(R.string.location_not_enabled_error_message)
                intent.putExtra(
                    "TX_RESULT",
                    YocoSDK.paymentResult,
                )
                router.finish(4, intent)
            }

        mBuilder.show()
        trackingViewModel.trackEvent(
            TrackingHelper.EventType.SCREEN_VIEW,
            TrackingHelper.FlowType.CHARGE,
            TrackingHelper.ScreenName.ENABLE_LOCATION,
        )
    }

    /**
     * Registered in a property initializer, so registration happens while the activity is being
     * constructed, before it starts, as registerForActivityResult requires. The result code is
     * ignored: any return sets the flag and asks the transaction view model to refresh.
     */
    private val bluetoothSettingsResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
            bluetoothSettingsRequest = true
            transactionViewModel.refreshState()
        }
}
