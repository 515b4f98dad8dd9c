/*
 * Runs the terminal pairing flow and picks each next screen through the router from Bluetooth,
 * terminal and authentication LiveData. Two observers are registered in onCreate: the Bluetooth
 * one reacts to status changes, and the terminal one turns connection results and errors into
 * navigation. Turning Bluetooth on has two stages. A prompt enables Bluetooth and starts a
 * five-second timer, and if Bluetooth is still off when the timer ends, a second dialog opens the
 * system Bluetooth settings. The flags isTimerRunning and bluetoothSettingsRequest tell the
 * Bluetooth observer whether a status came from that flow. finish() returns the terminal's
 * details, tracks the dismissal and clears the router's listeners.
 */
package com.melvavik.payment_ui_sdk.screens.core

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventErrorType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.BUTTON_PRESSED
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.CONNECTING_FAILED
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.PAIRING_FAILED
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.SCREEN_VIEW
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.EventType.SDK_DISMISS
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.FlowType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.ScreenName
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendButtonName
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendCardMachineType
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendErrorMessage
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper.appendErrorType
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.ViewState.Status.ERROR
import com.melvavik.payment_ui_sdk.presentation.ViewState.Status.SUCCESS
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.BluetoothStatusBinding
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.isBluetoothOff
import com.melvavik.payment_ui_sdk.presentation.binding.bluetooth.isBluetoothOn
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalConnected
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.isTerminalUpdating
import com.melvavik.payment_ui_sdk.presentation.bluetooth.BluetoothViewModel
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.screens.core.listeners.OnCancelListener
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorType
import com.melvavik.payment_ui_sdk.screens.error.data.TerminalErrorType
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.connectedStates
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

internal class PairingActivity : BaseActivity() {

    /**
     * The router is built with this activity as a parameter. It is not private, so screens hosted
     * here can reach it to navigate.
     */
    val router: TerminalRouter by inject { parametersOf(this) }
    private val authenticationViewModel: AuthenticationViewModel by viewModel()
    private val bluetoothViewModel: BluetoothViewModel by viewModel()
    private val terminalViewModel: TerminalViewModel by viewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()

    /**
     * Set while the enable-Bluetooth timer ticks. The Bluetooth observer reads it to tell whether
     * a SUCCESS status came from the "turn on" prompt.
     */
    private var isTimerRunning: Boolean = false
    /**
     * Set when the user comes back from the system Bluetooth settings. Both the SUCCESS and ERROR
     * branches of the Bluetooth observer read it and reset it.
     */
    private var bluetoothSettingsRequest: Boolean = false

    /**
     * Gives Bluetooth up to 5000 ms to report on after enableBluetooth(), with a tick every 1000
     * ms. If the observer sees SUCCESS first, it cancels the timer and onFinish never runs.
     */
    private val bluetoothTimer =
        object : CountDownTimer(BLUETOOTH_STATE_TIMEOUT, BLUETOOTH_STATE_INTERVAL) {

            override fun onFinish() {
                isTimerRunning = false
                val bluetoothStatus: BluetoothStatusBinding? = bluetoothViewModel.bluetoothStatusValue
                // A null status means no reading yet, so no settings dialog is shown. Only a
                // definite "off" sends the user to the settings prompt.
                if (bluetoothStatus != null && bluetoothStatus.isBluetoothOff()) {
                    showBluetoothSettingsDialog()
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                isTimerRunning = true
            }
        }

    /**
     * The launcher is registered as a field initializer because AndroidX requires registration
     * before the activity reaches STARTED. Its callback ignores the result code, since the
     * settings screen gives no useful result. It raises the flag and refreshes terminal state so
     * the observers re-evaluate.
     */
    private val bluetoothSettingsResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            bluetoothSettingsRequest = true
            terminalViewModel.refreshState()
        }

    /**
     * Called only from the cancel button, before the router finishes the flow.
     */
    var cancelListener: OnCancelListener? = null

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The orientation lock is read from a boolean resource, so it can differ per
        // configuration.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_pairing)

        // The observers use this activity as lifecycle owner, so they only deliver values while it
        // is at least started.
        addGlobalObservers()

        // The cancel button notifies the listener first and then lets the router end the flow. A
        // null listener just skips the notification.
        findViewById<ImageView>(R.id.cancel_button)!!.setOnClickListener {
            cancelListener?.onCancel()
            router.finish()
        }

        // Adding the view models as lifecycle observers lets them react to this activity's
        // lifecycle events themselves.
        lifecycle.addObserver(bluetoothViewModel)
        lifecycle.addObserver(terminalViewModel)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // EasyPermissions passes the grant results on to the permission callbacks implemented by
        // this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()
        // Terminal state is refreshed each time the activity becomes visible, for example after
        // returning from another app, so the terminal observer sees the current state.
        terminalViewModel.refreshState()
    }

    override fun onSupportNavigateUp(): Boolean = router.navigationUp()

    override fun onDestroy() {
        // The timer is cancelled so that onFinish cannot open a dialog on a destroyed activity.
        bluetoothTimer.cancel()
        isTimerRunning = false
        super.onDestroy()
    }

    /**
     * Back does nothing on screens the router marks as blocking. On the root screen it finishes
     * the activity, and elsewhere it pops one screen.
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

    override fun finish() {
        // Terminal details are only returned outside live builds
        if ("internal".contains("live") || "internal".contains("live")) {
            setResult(Activity.RESULT_OK, Intent())
        } else {
            // A result Intent is set only when terminal data is present. Otherwise no result is
            // set here, and the caller gets Activity's default RESULT_CANCELED.
            val terminal = terminalViewModel.terminal.value?.data
            if (terminal != null) {
                val intent = Intent().apply {
                    putExtra("address", terminal.address)
                    putExtra("serialNumber", terminal.serialNumber)
                    putExtra("manufacturer", terminal.manufacturer?.name)
                    putExtra("model", terminal.type?.name)
                    putExtra("connectionError", terminal.connectionError)
                    // The "connected" flag is computed from the terminal binding when finish()
                    // runs, not taken from a stored field.
                    putExtra("connected", terminal.isTerminalConnected())
                }
                setResult(Activity.RESULT_OK, intent)
            }
        }

        super.finish()

        // The dismissal is tracked after super.finish(), so every path that ends the activity
        // through finish() reports SDK_DISMISS.
        trackingViewModel.trackEvent(SDK_DISMISS, FlowType.PAIRING, null)

        // Router listeners are cleared last, after the result and tracking, since the activity is
        // leaving.
        router.clearListeners()
    }

    fun setConnectingToSavedTerminal(fromSavedTerminal: Boolean) {
        // Stored on the view model. In the terminal observer's ERROR branch it selects the
        // CONNECTING_FAILED path that reopens terminal selection.
        terminalViewModel.fromSavedTerminal = fromSavedTerminal
    }

    fun setConnectingToSavedTerminalFromSelection(fromTerminalSelection: TerminalType?) {
        // A non-null type here selects the ERROR branch that routes by terminal type. It also adds
        // the card machine type to tracked errors.
        terminalViewModel.fromTerminalTypeSelection = fromTerminalSelection
    }

    fun showCancelButton(show: Boolean) {
        // The !! assumes activity_pairing always contains cancel_button. It throws if the view is
        // missing.
        val cancelButton = findViewById<ImageView>(R.id.cancel_button)!!
        cancelButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showBluetoothDialog() {
        // The dialog is not cancelable, so the user must either turn Bluetooth on or close the
        // flow. "Turn on" enables Bluetooth and starts the timer whose end checks the result.
        // "Close" finishes the whole pairing flow.
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(getString(R.string.paymentsSdk_bluetooth_enable_prompt))
            .setPositiveButton(getString(R.string.paymentsSdk_turn_on)) { _, _ ->
                trackingViewModel.trackEvent(
                    BUTTON_PRESSED,
                    FlowType.PAIRING,
                    ScreenName.ENABLE_BLUETOOTH,
                    mapOf(appendButtonName(getString(R.string.paymentsSdk_turn_on)))
                )
                bluetoothViewModel.enableBluetooth()
                startBluetoothEnabledTimer()
            }
            .setNegativeButton(getString(R.string.common_close_button)) { _, _ ->
                trackingViewModel.trackEvent(
                    BUTTON_PRESSED,
                    FlowType.PAIRING,
                    ScreenName.ENABLE_BLUETOOTH,
                    mapOf(appendButtonName(getString(R.string.common_close_button)))
                )
                router.finish()
            }
            .show()

        // The screen view is tracked right after show(), independent of which button is pressed
        // later.
        trackingViewModel.trackEvent(SCREEN_VIEW, FlowType.PAIRING, ScreenName.ENABLE_BLUETOOTH)
    }

    private fun showBluetoothSettingsDialog() {
        // Shown only from the timer's onFinish when Bluetooth is still off. It is the last chance
        // before the flow closes.
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setMessage(getString(R.string.paymentsSdk_bluetooth_settings_prompt))
            .setPositiveButton(getString(R.string.paymentsSdk_settings)) { _, _ ->
                trackingViewModel.trackEvent(
                    BUTTON_PRESSED,
                    FlowType.PAIRING,
                    ScreenName.BLUETOOTH_SETTINGS,
                    mapOf(appendButtonName(getString(R.string.paymentsSdk_settings)))
                )

                val intent = Intent().apply {
                    action = Settings.ACTION_BLUETOOTH_SETTINGS
                }
                // resolveActivity returns null when no settings activity can handle the intent.
                // launch() can still throw ActivityNotFoundException, and in both cases the flow
                // is closed.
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
            .show()

        trackingViewModel.trackEvent(
            SCREEN_VIEW,
            FlowType.PAIRING,
            ScreenName.BLUETOOTH_SETTINGS
        )
    }

    /**
     * Tracked as a close-button press even when reached because the settings screen could not be
     * opened. It then ends the flow through the router.
     */
    private fun closeBluetoothSettings() {
        trackingViewModel.trackEvent(
            BUTTON_PRESSED,
            FlowType.PAIRING,
            ScreenName.BLUETOOTH_SETTINGS,
            mapOf(appendButtonName(getString(R.string.common_close_button)))
        )

        router.finish()
    }

    private fun startBluetoothEnabledTimer() {
        // Calling start() on a running CountDownTimer restarts its countdown, so pressing "Turn
        // on" again gives a fresh 5000 ms.
        bluetoothTimer.start()
    }

    private fun addGlobalObservers() {
        // Both observers depend on fields initialised at construction, so their order here does
        // not matter.
        addBluetoothStatusObserver()
        addTerminalObserver()
    }

    private fun addBluetoothStatusObserver() {
        bluetoothViewModel.bluetoothStatus.observe(
            this,
            Observer<ViewState<BluetoothStatusBinding>> {
                it?.let { bluetoothState ->
                    with(bluetoothState) {
                        when (status) {
                            SUCCESS -> {
                                // A SUCCESS only moves on when the prompt timer is running or the
                                // user came back from settings. For example, SUCCESS three seconds
                                // after "Turn on" clears both flags, cancels the timer and opens
                                // terminal selection. A SUCCESS with neither flag set is ignored.
                                if (data != null && (isTimerRunning || bluetoothSettingsRequest)) {
                                    bluetoothSettingsRequest = false
                                    isTimerRunning = false
                                    bluetoothTimer.cancel()
                                    router.showTerminalSelection()
                                }
                            }
                            ERROR -> {
                                // A missing authentication value counts as not logged in. In that
                                // case Bluetooth errors cause no navigation here.
                                val alreadyLoggedIn: Boolean = authenticationViewModel
                                    .authenticated()
                                    .value?.data ?: false
                                if (alreadyLoggedIn) {
                                    // On the splash route, an error only ends the flow when the
                                    // user has just come back from settings with Bluetooth still
                                    // off. Otherwise the splash route ignores it. Any other route
                                    // shows a BLUETOOTH_OFF error screen.
                                    if (router.currentRoute == R.id.splash) {
                                        if (bluetoothSettingsRequest) {
                                            bluetoothSettingsRequest = false
                                            router.finish()
                                        }
                                    } else {
                                        router.showError(
                                            ErrorBinding().apply {
                                                type = ErrorType.TerminalError(
                                                    type = TerminalErrorType.BLUETOOTH_OFF
                                                )
                                            }
                                        )
                                    }
                                }
                            }
                            else -> { // LOADING
                            }
                        }
                    }
                }
            }
        )
    }

    private fun addTerminalObserver() {
        terminalViewModel.terminal.observe(
            this,
            Observer<ViewState<TerminalBinding>> {
                it?.let { terminalState ->
                    with(terminalState) {
                        when (status) {
                            SUCCESS -> {
                                data?.let { terminal ->
                                    if (terminal.state.connectedStates()) {
                                        if (terminal.isTerminalUpdating()) {
                                            if (router.currentRoute != R.id.terminal_connected) {
                                                router.showTerminalUpdate()
                                            }
                                        } else if (terminal.isTerminalConnected()) {
                                            router.showTerminalConnected()
                                        }
                                    }
                                }
                            }
                            ERROR -> {
                                // An unknown Bluetooth status counts as off. Terminal errors are
                                // acted on only when Bluetooth is on and the error info screen is
                                // not already shown.
                                val bluetoothOn: Boolean = bluetoothViewModel
                                    .bluetoothStatusValue?.isBluetoothOn() ?: false
                                if (bluetoothOn && router.currentRoute != R.id.error_info) {
                                    // Checks run in priority order, and the first match wins. The
                                    // order is: a terminal error leads to troubleshooting, a saved
                                    // terminal reopens selection, and a chosen terminal type
                                    // routes by that type.
                                    if (terminalViewModel.hasTerminalError) {
                                        trackTerminalError(error)
                                        router.showTroubleshooting(
                                            terminalViewModel.terminalValue?.type
                                        )
                                    } else if (terminalViewModel.fromSavedTerminal) {
                                        trackTerminalError(error, CONNECTING_FAILED)
                                        router.showTerminalSelection(true)
                                    } else if (terminalViewModel.fromTerminalTypeSelection != null) {
                                        trackTerminalError(error)
                                        // UPDATE_FAILED is shown as its own error screen. Any
                                        // other error routes back to the step for the chosen type.
                                        if (error?.type is ErrorType.TerminalError &&
                                            (error?.type as ErrorType.TerminalError).type
                                            == TerminalErrorType.UPDATE_FAILED
                                        ) {
                                            error?.let { router.showError(it) }
                                        } else {
                                            // PRO and LITE return to their info screens, GO and
                                            // NEO to the terminal list, and any other type to
                                            // terminal selection.
                                            when (terminalViewModel.fromTerminalTypeSelection) {
                                                TerminalType.PRO -> router.showTerminalInfo(
                                                    TerminalType.PRO
                                                )
                                                TerminalType.LITE -> router.showTerminalInfo(
                                                    TerminalType.LITE
                                                )
                                                TerminalType.GO -> router.showTerminalList()
                                                TerminalType.NEO -> router.showTerminalList()
                                                else -> router.showTerminalSelection(true)
                                            }
                                        }
                                    } else if (terminalViewModel.hasTerminalError) {
                                        router.showTroubleshooting(terminalViewModel.terminalValue?.type)
                                    } else if (router.currentRoute != R.id.terminal_select &&
                                        router.currentRoute != R.id.refund_receipt
                                    ) {
                                        trackTerminalError(error, CONNECTING_FAILED)
                                        router.showTerminalSelection(true)
                                    }
                                    // Runs for every error handled while Bluetooth is on,
                                    // whichever branch matched.
                                    terminalViewModel.clearTerminalState()
                                }
                            }
                            else -> { // LOADING
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Tracks only when the terminal LiveData holds data. With no explicit event type, a paired
     * terminal reports CONNECTING_FAILED and an unpaired one reports PAIRING_FAILED.
     */
    private fun trackTerminalError(error: ErrorBinding?, eventType: EventType? = null) {
        terminalViewModel.terminal.value?.data?.let { terminal ->
            trackingViewModel.trackEvent(
                eventType ?: if (terminal.isPaired) CONNECTING_FAILED else PAIRING_FAILED,
                FlowType.PAIRING,
                null,
                mapOf(
                    appendErrorType(EventErrorType.TERMINAL)
                ).toMutableMap()
                    .apply { error?.error?.let { plusAssign(appendErrorMessage(it)) } }
                    .apply {
                        // The properties always carry the TERMINAL error type. The error message
                        // and card machine type are added only when present, so a null error
                        // yields one or two entries.
                        terminalViewModel.fromTerminalTypeSelection?.let { terminalType ->
                            plusAssign(appendCardMachineType(terminalType))
                        }
                    }
            )
        }
    }

    companion object {
        /**
         * 5000 ms total wait with 1000 ms ticks.
         */
        private const val BLUETOOTH_STATE_TIMEOUT = 5_000L
        private const val BLUETOOTH_STATE_INTERVAL = 1000L
    }
}
