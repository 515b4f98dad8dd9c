/*
 * Drives navigation for the terminal pairing flow inside the terminalNavHost of PairingActivity,
 * extending the shared AppRouterImpl. It listens to its own controller from construction until
 * clearListeners and shows or hides the activity's cancel button on each destination change. Most
 * show methods skip navigation when their destination is already current and pass their inputs as
 * Bundle arguments. selectedTerminalType is state shared between calls: showTerminalInfo,
 * showTerminalOnInfo, showTroubleshooting and showTerminalConnection update it, and
 * showTerminalSelection and showTroubleshooting pass it on as terminal_type.
 */
package com.melvavik.payment_ui_sdk.common.router

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavInflater
import androidx.navigation.NavOptions
import androidx.navigation.fragment.NavHostFragment
import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.router.TerminalRouter
import com.melvavik.payment_ui_sdk.screens.core.PairingActivity
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

internal class TerminalRouterImpl(activity: PairingActivity) : AppRouterImpl(activity, R.id.terminalNavHost), TerminalRouter {

    /**
     * Defaults to GO, so terminal_type stays GO until one of the updating methods has run.
     */
    private var selectedTerminalType: TerminalType = TerminalType.GO

    /**
     * The connect, troubleshooting and connected screens are added to whatever the base router
     * lists, so the base entries stay included.
     */
    override val blockScreensSet: Set<Int>
        get() = setOf(
            R.id.terminal_connect,
            R.id.bluetooth_troubleshooting,
            R.id.terminal_connected
        ) + super.blockScreensSet

    /**
     * The update and connected screens are added to the base set of screens that have no cancel
     * button.
     */
    override val hideCancelScreensSet: Set<Int>
        get() = setOf(
            R.id.terminal_update,
            R.id.terminal_connected,
        ) + super.hideCancelScreensSet

    init {
        navController.addOnDestinationChangedListener(this)
    }

    override fun clearListeners() {
        navController.removeOnDestinationChangedListener(this)
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // Runs the base handling first, then shows the cancel button everywhere except
        // destinations found in hideCancelScreens.
        super.onDestinationChanged(controller, destination, arguments)
        if (hideCancelScreens.contains(destination.id)) {
            (activity as PairingActivity).showCancelButton(
                false
            )
        } else {
            (activity as PairingActivity).showCancelButton(
                true
            )
        }
    }

    override fun showBluetoothInstruction() {
        // This opens a dialog on the activity rather than a navigation destination, which is why
        // there is no current-route check here.
        Timber.tag(TAG()).i("showBluetoothInstruction")
        (activity as PairingActivity).showBluetoothDialog()
    }

    override fun showLogin() {
        if (currentRoute != R.id.pairing_login) {
            Timber.tag(TAG()).i("showLogin")
            navController.navigate(R.id.pairing_login, null, navOptions)
        }
    }

    override fun showSplash() {
        Timber.tag(TAG()).i("showSplash")
        val host = activity?.supportFragmentManager?.findFragmentById(navHostId) as NavHostFragment
        val navController = host.navController
        val navInflater: NavInflater = navController.navInflater
        val graph: NavGraph = navInflater.inflate(R.navigation.pairing_nav_graph)
        // Splash is set as the start destination before the graph goes to setGraph, which replaces
        // the graph and its back stack with the splash screen.
        graph.startDestination = R.id.splash
        this.navController.setGraph(graph, null)
    }

    override fun showTerminalConnected() {
        if (currentRoute != R.id.terminal_connected) {
            Timber.tag(TAG()).i("showTerminalConnected")
            navController.navigate(R.id.terminal_connected, null, navOptions)
        }
    }

    override fun showTerminalConnection(
        serialNumber: String?,
        address: String,
        manufacturer: String,
        isAllocated: Boolean,
        isPaired: Boolean,
        fromSavedTerminal: Boolean,
        fromTerminalTypeSelection: TerminalType?
    ) {
        if (currentRoute != R.id.terminal_connect) {
            Timber.tag(TAG()).i("showPairingConnection")
            (activity as PairingActivity).setConnectingToSavedTerminal(fromSavedTerminal)
            (activity as PairingActivity).setConnectingToSavedTerminalFromSelection(
                fromTerminalTypeSelection
            )
            // A DSPREAD manufacturer always ends as GO: the first branch catches it when another
            // type was selected, and otherwise the when falls to else. Other names map directly,
            // so "DATECS" gives NEO, and any unlisted name gives GO.
            selectedTerminalType =
                if (selectedTerminalType != TerminalType.GO && manufacturer == Manufacturer.DSPREAD.name) {
                    TerminalType.GO
                } else {
                    when (manufacturer) {
                        Manufacturer.MIURA.name -> TerminalType.PRO_LITE
                        Manufacturer.DATECS.name -> TerminalType.NEO
                        Manufacturer.KOZEN.name -> TerminalType.P5
                        Manufacturer.NEXGO.name -> TerminalType.N86
                        else -> TerminalType.GO
                    }
                }
            // These keys must match what the connect screen reads. serial_number may be null
            // because serialNumber is nullable.
            val args = Bundle().apply {
                putString("serial_number", serialNumber)
                putString("address", address)
                putString("manufacturer", manufacturer)
                putBoolean("is_allocated", isAllocated)
                putBoolean("is_paired", isPaired)
                putBoolean("from_saved_terminal", fromSavedTerminal)
            }
            navController.navigate(R.id.terminal_connect, args, navOptions)
        }
    }

    override fun showTerminalInfo(type: TerminalType) {
        if (currentRoute != R.id.terminal_info) {
            Timber.tag(TAG()).i("showPairingInstruction: ${type.name}")
            // Stored so that a later terminal selection or troubleshooting screen starts with this
            // type.
            selectedTerminalType = type
            val args = Bundle().apply {
                putString("terminal_type", type.name)
            }
            navController.navigate(R.id.terminal_info, args, navOptions)
        }
    }

    override fun showTerminalList() {
        if (currentRoute != R.id.terminal_list) {
            Timber.tag(TAG()).i("showPairingList")
            navController.navigate(R.id.terminal_list, null, navOptions)
        }
    }

    override fun showTerminalOnInfo(type: TerminalType) {
        if (currentRoute != R.id.terminal_on_info) {
            Timber.tag(TAG()).i("showTerminalOnInstruction: ${type.name}")
            selectedTerminalType = type
            val args = Bundle().apply {
                putString("terminal_type", type.name)
            }
            navController.navigate(R.id.terminal_on_info, args, navOptions)
        }
    }

    override fun showTerminalSelection(resetNavigation: Boolean) {
        if (currentRoute != R.id.terminal_select) {
            Timber.tag(TAG()).i("showTerminalSelection")
            // With resetNavigation, the current destination is popped inclusively, so going back
            // from selection skips the screen that opened it. For example, coming from
            // terminal_connect, that screen is left off the stack. The base router's builder is
            // changed in place by apply before build.
            val options: NavOptions = if (resetNavigation) {
                navOptionsBuilder.apply {
                    setPopUpTo(currentRoute, true)
                }.build()
            } else {
                navOptions
            }
            val args = Bundle().apply { putString("terminal_type", selectedTerminalType.name) }
            navController.navigate(R.id.terminal_select, args, options)
        }
    }

    override fun showTerminalUpdate() {
        if (currentRoute != R.id.terminal_update) {
            Timber.tag(TAG()).i("showTerminalUpdate")
            navController.navigate(R.id.terminal_update, null, navOptions)
        }
    }

    override fun showTroubleshooting(type: TerminalType?) {
        if (currentRoute != R.id.bluetooth_troubleshooting) {
            Timber.tag(TAG()).i("showBluetoothTroubleshooting")
            // A null type keeps the previous selection instead of resetting it.
            selectedTerminalType = type ?: selectedTerminalType
            val args = Bundle().apply {
                putString("terminal_type", selectedTerminalType.name)
            }
            navController.navigate(R.id.bluetooth_troubleshooting, args, navOptions)
        }
    }
}
