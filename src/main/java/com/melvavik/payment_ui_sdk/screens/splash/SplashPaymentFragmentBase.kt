/*
 * Drives the start of a payment as a chain of LiveData checks, where each observer either picks
 * the next screen through the router or starts the next check. Authentication comes first, then
 * device location services, then the fine-location permission. Once the permission is held, the
 * payment type read from YocoSDK picks the branch. Card payments go on to Bluetooth, a paired
 * terminal and finally the last connected terminal, while cash and QR leave for their own screens
 * at once. View models shared with the activity carry transaction and terminal state from this
 * screen to later ones.
 */
package com.melvavik.payment_ui_sdk.screens.splash

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.ono.common.logging.Logger
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.YocoSDK
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.data.enums.PaymentType
import com.melvavik.payment_ui_sdk.databinding.FragmentSplashBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding
import com.melvavik.payment_ui_sdk.presentation.bluetooth.BluetoothViewModel
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.presentation.tracking.EventTrackingViewModel
import com.melvavik.payment_ui_sdk.presentation.transaction.TransactionViewModel
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.ConnectedTerminalInfo
import com.melvavik.shared.data.terminal.connectedStates
import com.melvavik.shared.extensions.TAG

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import pub.devrel.easypermissions.EasyPermissions

import timber.log.Timber

/**
 * Open so subclasses can override locationPermissionGranted and reuse the chain. It is also the
 * EasyPermissions callback receiver for the location request.
 */
open class SplashPaymentFragmentBase : BaseFragment<PaymentRouter>(), EasyPermissions.PermissionCallbacks {
    companion object {
        /**
         * Request code passed to EasyPermissions. The grant and deny callbacks receive it back but
         * do not branch on it.
         */
        const val REQUEST_LOCATION_PERMISSION = 99
    }

    private val TAG = SplashPaymentFragmentBase::class.java.simpleName
    override fun getScreenName(): TrackingHelper.ScreenName = TrackingHelper.ScreenName.TRANSACTION
    /**
     * Nullable because the binding must not outlive the view. It is set in onCreateView and
     * cleared in onDestroyView.
     */
    private var dataBinding: FragmentSplashBinding? = null
    val authenticationViewModel: AuthenticationViewModel by viewModel()
    /**
     * Obtained with sharedViewModel, so the instance is scoped to the host activity. Its state,
     * such as transactionStarted, stays the same while the user moves to later screens of the
     * flow.
     */
    private val bluetoothViewModel: BluetoothViewModel by sharedViewModel()
    private val transactionViewModel: TransactionViewModel by sharedViewModel()
    private val trackingViewModel: EventTrackingViewModel by viewModel()
    val terminalViewModel: TerminalViewModel by sharedViewModel()
    private var fromError = false

    /**
     * Requests the authentication status, then subscribes. Because the source is LiveData, a
     * result posted before the observer is attached is still delivered to it.
     */
    override fun init() {
        fromError = arguments?.getBoolean("from_error", false) ?: false
        authenticationViewModel.isAuthenticated()
        addAuthenticationObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding: FragmentSplashBinding =
            DataBindingUtil.inflate(inflater, R.layout.fragment_splash, container, false)
        dataBinding = binding
        // Lets LiveData bound in the layout update while this fragment is alive.
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dataBinding = null
    }

    private fun addAuthenticationObserver() {
        // Only SUCCESS with non-null data moves on: true leads into the location checks and false
        // to the login screen. Loading and error states are ignored.
        authenticationViewModel.authenticated()
            .observe(viewLifecycleOwner, Observer<ViewState<Boolean>> { state ->
                state ?: return@Observer
                when (state.status) {
                    ViewState.Status.SUCCESS -> {
                        state.data?.let { isAuthenticated ->
                            Timber.tag(TAG()).d("Step 1 Result: isAuthenticated $isAuthenticated -> Yes: [Check Bluetooth Enabled] | No: [Show Login]")
                            if (isAuthenticated) {
                                validateLocationServicesAvailability()
                            } else {
                                router.showLogin()
                            }
                        }
                    }
                    else -> {}
                }
            })
    }

    /**
     * Entered directly when the permission is already held, or from onPermissionsGranted after the
     * system prompt. Example: with paymentType CASH and paymentParams null, the receiptDelegate
     * check sees null, so the activity is finished with result code 1 and the payment result under
     * TX_RESULT.
     */
    open fun locationPermissionGranted() {
        authenticationViewModel.validateAuthentication()

        if (YocoSDK.paymentType == PaymentType.CARD) {
            // The observer is attached before the check is requested, so the Bluetooth result has
            // a subscriber.
            addBluetoothEnabledObserver()
            bluetoothViewModel.isBluetoothEnabled()
        } else if (YocoSDK.paymentType == PaymentType.CASH) {
            if (YocoSDK.paymentParams?.receiptDelegate != null) {
                router.showReceipt()
            } else {
                router.finish(
                    1,
                    Intent().apply {
                        putExtra("TX_RESULT", YocoSDK.paymentResult)
                    })
            }
        } else if (YocoSDK.paymentType == PaymentType.QR) {
            // QR needs no terminal, so the transaction starts at once with the activity and the QR
            // screen is shown.
            transactionViewModel.startTransaction(requireActivity())
            router.showQRTransaction()
        }
    }

    private fun addBluetoothEnabledObserver() {
        // When Bluetooth is on, the transaction is started before the paired-terminal lookup, so
        // the terminal steps that follow run with a transaction in progress. When Bluetooth is
        // off, the user is sent to the Bluetooth instruction screen.
        bluetoothViewModel.bluetoothEnabled().observe(viewLifecycleOwner,
            Observer<ViewState<Boolean>> { state ->
                state ?: return@Observer
                when (state.status) {
                    ViewState.Status.SUCCESS -> {
                        state.data?.let { bluetoothEnabled ->
                            Timber.tag(TAG()).d("Step 3 Result: isBluetoothEnabled $bluetoothEnabled -> Yes: [Check Paired Device] | No: [Show Terminal Instruction]")
                            if (bluetoothEnabled) {
                                startTransaction()
                                addPairedDeviceObserver()
                                terminalViewModel.checkForPairedDevice()
                            } else {
                                router.showBluetoothInstruction()
                            }
                        }
                    }
                    else -> {}
                }
            })
    }

    private fun addTerminalObserver() {
        // Removing existing observers first keeps repeated calls from stacking duplicates that
        // would each react to the same emission.
        terminalViewModel.terminal.removeObservers(viewLifecycleOwner)
        terminalViewModel.terminal.observe(
            viewLifecycleOwner,
            Observer<ViewState<TerminalBinding>> { state ->
                state ?: return@Observer
                if (state.status == ViewState.Status.SUCCESS) {
                    state.data?.let { terminalBinding ->
                        if (terminalBinding.state.connectedStates()) {
                            Timber.tag(TAG())
                                .d("Step 4.1 Result: Has connected device")
                            Timber.tag(TAG())
                                .d("Step 6 Result: Is there a terminal update needed on this device? -> Yes: [Show Updating] | No: [Show Start Transaction]")
                        }
                    }
                }
            })
    }

    fun addPairedDeviceObserver() {
        // This method is public and may be entered more than once. Clearing observers first leaves
        // one observer per view lifecycle.
        terminalViewModel.pairedDevice().removeObservers(viewLifecycleOwner)
        terminalViewModel.pairedDevice().observe(
            viewLifecycleOwner,
            Observer<ViewState<Boolean>> { state ->
                state ?: return@Observer
                when (state.status) {
                    ViewState.Status.SUCCESS -> {
                        // The lambda value reports whether a paired device exists, despite its
                        // name. With no paired device, an earlier terminal error sends the user
                        // straight to terminal selection; otherwise the last connected terminal is
                        // looked up. With a paired device, only the terminal observer is attached.
                        state.data?.let { bluetoothEnabled ->
                            Timber.tag(TAG())
                                .d("Step 4 Result: hasPairedDevice $bluetoothEnabled -> No: [Check Last Connected Device]")
                            if (!bluetoothEnabled) {
                                if (terminalViewModel.hasTerminalError) {
                                    router.showTerminalSelection()
                                } else {
                                    addLastConnectedDeviceObserver()
                                    terminalViewModel.checkForLastConnectedDevice()
                                }
                            } else {
                                addTerminalObserver()
                            }
                        }
                    }
                    else -> {}
                }
            })
    }

    private fun addLastConnectedDeviceObserver() {
        terminalViewModel.lastConnectedDevice().observe(
            viewLifecycleOwner,
            Observer<ViewState<ConnectedTerminalInfo>> { state ->
                state ?: return@Observer
                when (state.status) {
                    ViewState.Status.SUCCESS -> {
                        state.data?.let {
                            Timber.tag(TAG())
                                .d("Step 5 Result: hasLastConnectedDevice $it -> Yes: [Check Terminal] | No: [Should Show Terminal Selection]")
                            val macAddress = it.address
                            val terminalName = it.manufacturer?.name
                            val terminalType = it.terminalType
                            // Both the address and the manufacturer name are needed to open the
                            // connection screen. If either is missing, the saved record is not
                            // used and terminal selection is shown.
                            if (macAddress != null && terminalName != null) {
                                Timber.tag(TAG())
                                    .d("Step 5.1 A Terminal does exist, show pairing connection")

                                // A non-blank stored type replaces the view model's current type
                                // through TerminalType.valueOf, which throws
                                // IllegalArgumentException for a string that is not a constant
                                // name. A null or blank type keeps the existing value.
                                terminalViewModel.terminalType =
                                    if (!terminalType.isNullOrBlank()) {
                                        TerminalType.valueOf(terminalType)
                                    } else {
                                        terminalViewModel.terminalType
                                    }
                                // isPaired and fromSavedTerminal are fixed to true because this
                                // path runs only for a stored record of a previously connected
                                // terminal.
                                router.showTerminalConnection(
                                    address = macAddress,
                                    manufacturer = terminalName,
                                    isPaired = true,
                                    isAllocated = it.isAllocated,
                                    fromSavedTerminal = true
                                )
                            } else {
                                Timber.tag(TAG())
                                    .d("Step 5.1 B Terminal does exist, but info is incorrect so show pairing instruction")
                                router.showTerminalSelection()
                            }
                        } ?: run {
                            router.showTerminalSelection()
                        }
                    }
                    else -> {}
                }
            })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults,
            this
        )
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        locationPermissionGranted()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
    }

    /**
     * Checks fine location only. If it is held, the flow continues synchronously. Otherwise the
     * system prompt is shown with the rationale string and a screen view is tracked, and the flow
     * resumes only from onPermissionsGranted.
     */
    private fun validateLocationPermission() {
        val perms = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
        if (EasyPermissions.hasPermissions(requireContext(), *perms)) {
            locationPermissionGranted()
        } else {
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.paymentsSdk_location_permission_prompt),
                REQUEST_LOCATION_PERMISSION,
                *perms
            )
            trackingViewModel.trackEvent(
                TrackingHelper.EventType.SCREEN_VIEW,
                TrackingHelper.FlowType.CHARGE,
                TrackingHelper.ScreenName.LOCATION_PERMISSION
            )
        }
    }

    private fun validateLocationServicesAvailability() {
        // When the fragment is detached and context is null, nothing runs and the flow stops here.
        context?.let {
            val locationManager =
                it.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Any exception from a provider query counts as disabled, and the flow goes on with
            // false for that provider. Example: GPS off and network on gives false and true, which
            // still goes to the permission check. Only both false shows the location instruction.
            val isGPSEnabled = try {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ignore: Exception) {
                Logger.e(TAG, "GPS_PROVIDER not enabled ${ignore.message}")
                false
            }

            val isNetworkEnabled = try {
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (ignore: Exception) {
                Logger.e(TAG, "NETWORK_PROVIDER not enabled ${ignore.message}")
                false
            }

            if (!isGPSEnabled && !isNetworkEnabled) {
                router.showLocationInstruction()
            } else {
                validateLocationPermission()
            }
        }

    }

    /**
     * Public so subclasses can call it. The transactionStarted flag on the activity-shared view
     * model turns a second call into a no-op, and terminal state is cleared before a fresh start.
     */
    fun startTransaction() {
        if (!transactionViewModel.transactionStarted) {
            terminalViewModel.clearTerminalState()
            transactionViewModel.startTransaction(requireActivity())
        }
    }

}
