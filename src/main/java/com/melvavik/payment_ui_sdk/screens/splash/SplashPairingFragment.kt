/*
 * Drives the splash screen that picks the terminal screen to show at startup, as a chain of
 * LiveData observers in which each success registers the next step. Authentication is checked
 * first; an authenticated user triggers validation and a Bluetooth check. With Bluetooth on, the
 * fragment looks for a paired device. Without one, it either returns to terminal selection when
 * the terminal view model reports an error, or loads the last connected terminal and opens the
 * connection screen for it. With a paired device, it only observes the terminal and logs its
 * connected state. Every observer is bound to viewLifecycleOwner.
 */
package com.melvavik.payment_ui_sdk.screens.splash

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.common.BaseFragment
import com.melvavik.payment_ui_sdk.common.tracking.TrackingHelper
import com.melvavik.payment_ui_sdk.databinding.FragmentSplashBinding
import com.melvavik.payment_ui_sdk.presentation.ViewState
import com.melvavik.payment_ui_sdk.presentation.auth.AuthenticationViewModel
import com.melvavik.payment_ui_sdk.presentation.binding.terminal.TerminalBinding
import com.melvavik.payment_ui_sdk.presentation.bluetooth.BluetoothViewModel
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.presentation.terminal.TerminalViewModel
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.ConnectedTerminalInfo
import com.melvavik.shared.data.terminal.connectedStates
import com.melvavik.shared.extensions.TAG

import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

class SplashPairingFragment: BaseFragment<TerminalRouter>() {

    private val authenticationViewModel: AuthenticationViewModel by viewModel()
    /**
     * Bluetooth and terminal state come from activity-scoped shared view models, so values such as
     * terminalType persist across the fragments that share the activity.
     */
    private val bluetoothViewModel: BluetoothViewModel by sharedViewModel()
    private val terminalViewModel: TerminalViewModel by sharedViewModel()

    private var dataBinding: FragmentSplashBinding? = null

    private var fromError: Boolean = false

    override fun getScreenName(): TrackingHelper.ScreenName {
        return TrackingHelper.ScreenName.PAIRING
    }

    override fun init() {
        // Missing arguments or a missing "from_error" key both give false.
        fromError = arguments?.getBoolean("from_error", false) ?: false
        /**
         * Check for Authenticated Step 1
         */
        authenticationViewModel.isAuthenticated()
        // Observers here register on viewLifecycleOwner, which exists only after onCreateView, so
        // init must run once the view has been created.
        addAuthenticationObserver()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        dataBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_splash, container, false)
        // The layout's bindings observe LiveData only while a lifecycle owner is set.
        dataBinding!!.lifecycleOwner = this
        return dataBinding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the destroyed view hierarchy be collected while the fragment
        // instance remains.
        dataBinding = null
    }

    /**
     * Authentication Flow
     */
    private fun addAuthenticationObserver() {
        authenticationViewModel.authenticated().observe(viewLifecycleOwner, object : Observer<ViewState<Boolean>> {
            override fun onChanged(resource: ViewState<Boolean>?) {
                // Only a SUCCESS with non-null data advances the chain; loading and error states
                // fall into the empty else branch.
                if (resource == null) return
                when (resource.status) {
                    ViewState.Status.SUCCESS -> {
                        resource.data?.let { isAuthenticated ->
                            Timber.tag(this@SplashPairingFragment.TAG()).d("Step 1 Result: isAuthenticated $isAuthenticated -> Yes: [Check Bluetooth Enabled] | No: [Show Login]")
                            // false sends the user to login and stops the chain. true starts
                            // validation without waiting for its result and moves straight on to
                            // the Bluetooth check.
                            if (isAuthenticated) {
                                /**
                                 * Validate Authentication Step 2
                                 */
                                authenticationViewModel.validateAuthentication()

                                /**
                                 * Check For Bluetooth Enabled #Step 3
                                 */
                                bluetoothViewModel.isBluetoothEnabled()
                                // The Bluetooth observer is added after isBluetoothEnabled() is
                                // requested. A value posted in between is still delivered, because
                                // LiveData replays its latest value to a new observer.
                                addBluetoothEnabledObserver()
                            } else {
                                /**
                                  * show login step 0
                                  */
                                router.showLogin()
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    private fun addBluetoothEnabledObserver() {
        // Each SUCCESS emission carrying true runs step 4 again, which is why
        // addPairedDeviceObserver clears its earlier observers before adding a new one.
        bluetoothViewModel.bluetoothEnabled().observe(viewLifecycleOwner, object : Observer<ViewState<Boolean>> {
            override fun onChanged(resource: ViewState<Boolean>?) {
                if (resource == null) return
                when (resource.status) {
                    ViewState.Status.SUCCESS -> {
                        resource.data?.let { isBluetoothEnabled ->
                            Timber.tag(this@SplashPairingFragment.TAG()).d("Step 3 Result: isBluetoothEnabled $isBluetoothEnabled -> Yes: [Check Paired Device] | No: [Show Terminal Instruction]")
                            if (isBluetoothEnabled) {
                                /**
                                 * Check For Paired Device #Step 4
                                 */
                                addPairedDeviceObserver()
                                // The paired-device observer is registered before
                                // checkForPairedDevice() is called.
                                terminalViewModel.checkForPairedDevice()
                            } else {
                                /**
                                 * show bluetooth instruction step 3
                                 */
                                router.showBluetoothInstruction()
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Pairing/Reconnecting Flow
     */
    private fun addPairedDeviceObserver() {
        // Removing the observers this owner already holds on pairedDevice keeps repeated calls
        // from stacking observers, so one emission leads to one navigation.
        terminalViewModel.pairedDevice().removeObservers(viewLifecycleOwner)
        terminalViewModel.pairedDevice().observe(viewLifecycleOwner, object : Observer<ViewState<Boolean>> {
            override fun onChanged(resource: ViewState<Boolean>?) {
                if (resource == null) return
                when (resource.status) {
                    ViewState.Status.SUCCESS -> {
                        resource.data?.let { boolean ->
                            Timber.tag(this@SplashPairingFragment.TAG()).d("Step 4 Result: hasPairedDevice $boolean -> No: [Check Last Connected Device]")

                            // false with hasTerminalError set returns to terminal selection, and
                            // false without an error falls back to the last connected device. true
                            // goes on to observe the terminal.
                            if (!boolean) {
                                /**
                                 * if error occurred return to terminal selection step 1
                                 */
                                if (terminalViewModel.hasTerminalError) {
                                    router.showTerminalSelection()
                                } else {
                                    /**
                                     * Check For Last Connected Device #Step 5
                                     */
                                    addLastConnectedDeviceObserver()
                                    terminalViewModel.checkForLastConnectedDevice()
                                }

                            } else {
                                /**
                                 * Get Terminal Details #Step 6
                                 */
                                addTerminalObserver()
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    private fun addLastConnectedDeviceObserver() {
        terminalViewModel.lastConnectedDevice().observe(viewLifecycleOwner, object : Observer<ViewState<ConnectedTerminalInfo>> {
            override fun onChanged(resource: ViewState<ConnectedTerminalInfo>?) {
                if (resource == null) return
                when (resource.status) {
                    ViewState.Status.SUCCESS -> {
                        // A success that carries no terminal info is handled by the run block
                        // after the elvis operator, which also opens terminal selection.
                        resource.data?.let { lastConnectedTerminalInfo ->
                            Timber.tag(this@SplashPairingFragment.TAG()).d("Step 5 Result: hasLastConnectedDevice $lastConnectedTerminalInfo -> Yes: [Check Terminal] | No: [Should Show Terminal Selection]")
                            val address = lastConnectedTerminalInfo.address
                            val manufacturer = lastConnectedTerminalInfo.manufacturer
                            val manufacturerName = manufacturer?.name
                            val terminalType = lastConnectedTerminalInfo.terminalType
                            val isAllocated = lastConnectedTerminalInfo.isAllocated
                            // Both an address and a manufacturer name are needed to reconnect. For
                            // example, an address with a null manufacturer goes to terminal
                            // selection instead.
                            if (address != null && manufacturerName != null) {
                                Timber.tag(this@SplashPairingFragment.TAG()).d("Step 5.1 A Terminal does exist, show pairing connection")
                                /**
                                 * if terminal type is blank keep the current terminal type
                                 */
                                terminalViewModel.terminalType = if (terminalType.isNullOrBlank()) terminalViewModel.terminalType else TerminalType.valueOf(terminalType)
                                /**
                                 * Show Connecting Screen Step 5.1 A
                                 */
                                router.showTerminalConnection(
                                    address = address,
                                    manufacturer = manufacturerName,
                                    isAllocated = isAllocated,
                                    isPaired = true,
                                    fromSavedTerminal = true
                                )
                            } else {
                                Timber.tag(this@SplashPairingFragment.TAG()).d("Step 5.1 B Terminal does exist, but info is incorrect so show pairing instruction")
                                /**
                                 * Show Terminal Selection Steps 5.1 B
                                 */
                                router.showTerminalSelection()
                            }
                        } ?: run {
                            /**
                             * Show Terminal Selection Steps 5.2 A
                             */
                            router.showTerminalSelection()
                        }
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * Reached only when a paired device exists. It logs when the terminal is in a connected state
     * and does not navigate.
     */
    private fun addTerminalObserver() {
        // Bound to viewLifecycleOwner, so it is removed when the view is destroyed.
        terminalViewModel.terminal.removeObservers(viewLifecycleOwner)
        // Like the paired-device observer, earlier observers from this owner are cleared first, so
        // repeated pairing results do not add duplicates.
        terminalViewModel.terminal.observe(viewLifecycleOwner, object : Observer<ViewState<TerminalBinding?>> {
            override fun onChanged(resource: ViewState<TerminalBinding?>?) {
                if (resource == null) return
                when (resource.status) {
                    ViewState.Status.SUCCESS -> {

                        // A null binding, or a state that connectedStates() does not accept,
                        // produces no log.
                        resource.data?.let { terminalVM ->
                            if (terminalVM.state.connectedStates()) {
                                Timber.tag(this@SplashPairingFragment.TAG()).d("Step 4.1 Result: Has connected device")
                                Timber.tag(this@SplashPairingFragment.TAG()).d("Step 6 Result: Is there a terminal update needed on this device? -> Yes: [Show Updating] | No: [Show Start Transaction]")
                            }
                        }
                    }
                    else -> {}
                }
            }
        })
    }

}
