/*
 * Drives navigation for the payment flow: each show method sends the NavController hosted in
 * navHost to one destination of the payment graph, passing arguments in a Bundle. Nearly every
 * method returns early when currentRoute already equals its target, so repeated events do not
 * stack duplicate entries. The router remembers the terminal type last chosen and forwards it to
 * later terminal and transaction screens. It registers itself as a destination listener when
 * built, and uses each change to show or hide the activity's cancel button.
 */
package com.melvavik.payment_ui_sdk.common.router

import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.router.PaymentRouter
import com.melvavik.payment_ui_sdk.screens.core.PaymentActivity
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.extensions.TAG

import timber.log.Timber

class PaymentRouterImpl (activity: PaymentActivity) : AppRouterImpl(activity, R.id.navHost), PaymentRouter {

	/**
	 * Destination ids that isInTransactionScreen counts as transaction screens; the receipt,
	 * warning and retry screens are not in this set.
	 */
	private val transactionScreens = setOf(
		R.id.transaction_qr_info,
		R.id.transaction_info,
		R.id.transaction_processing,
		R.id.transaction_signature,
		R.id.transaction_complete
	)
	/**
	 * Shared across calls: set by showTerminalInfo, showTerminalOnInfo and showTerminalConnection,
	 * and kept by the nullable-argument methods when they get null; read by showTerminalSelection,
	 * which takes no type of its own.
	 */
	private var selectedTerminalType: TerminalType

	/**
	 * The listener must be removed again through clearListeners, otherwise the controller keeps
	 * calling this router after the activity is done with it.
	 */
	init {
		navController.addOnDestinationChangedListener(this)
		selectedTerminalType = TerminalType.GO
	}

	override fun clearListeners() {
		navController.removeOnDestinationChangedListener(this)
	}

	/**
	 * When there is no current destination, contains(null) is false, so the result is false.
	 */
	override fun isInTransactionScreen(): Boolean { return transactionScreens.contains(navController.currentDestination?.id) }

	override fun onDestinationChanged(
		controller: NavController,
		destination: NavDestination,
		arguments: Bundle?
	) {
		super.onDestinationChanged(controller, destination, arguments)
		// Runs after super so the base handling of the change happens first; the cancel button is
		// hidden for every id in hideCancelScreens and shown again on any other screen.
		if (destination.id in hideCancelScreens)
			(activity as PaymentActivity).showCancelButton(false)
		else
			(activity as PaymentActivity).showCancelButton(true)
	}

	override fun showBluetoothInstruction() {
		Timber.tag(TAG()).i("showBluetoothInstruction")
		(activity as PaymentActivity).showBluetoothDialog()

	}

	/**
	 * The same guard as in the other show methods: navigating only when not already on the target
	 * means a repeated call does not push a second copy of the screen.
	 */
	override fun showCompleteTransaction() {
		if (currentRoute != R.id.transaction_complete) {
			Timber.tag(TAG()).i("showCompleteTransaction")
			navController.navigate(R.id.transaction_complete, null, navOptions)
		}
	}

	override fun showLocationInstruction() {
		Timber.tag(TAG()).i("showLocationInstruction")
		(activity as PaymentActivity).showLocationDialog()
	}


	override fun showLogin() {
		if (currentRoute != R.id.payment_login) {
			Timber.tag(TAG()).i("showLogin")
			navController.navigate(R.id.payment_login, null, navOptions)
		}
	}

	override fun showProcessingTransaction() {
		// Also refuses to move from complete, receipt or error_info, so a late processing signal
		// cannot pull the user back from a screen later in the flow.
		if (currentRoute != R.id.transaction_processing &&
			currentRoute != R.id.transaction_complete &&
			currentRoute != R.id.receipt &&
			currentRoute != R.id.error_info
		) {
			Timber.tag(TAG()).i("showProcessingTransaction")
			navController.navigate(R.id.transaction_processing, null, navOptions)
		}
	}

	override fun showQRTransaction() {
		if (currentRoute != R.id.transaction_qr_info) {
			Timber.tag(TAG()).i("showQRTransaction")
			navController.navigate(R.id.transaction_qr_info, null, navOptions)
		}
	}

	override fun showReceipt(fromError: Boolean) {
		if (currentRoute != R.id.receipt) {
			Timber.tag(TAG()).i("showReceipt")
			// The receipt screen reads "from_error" to know whether it was reached from an error.
			val bundle = bundleOf(
				"from_error" to fromError,
			)
			navController.navigate(R.id.receipt, bundle, navOptions)
		}
	}

	override fun showRetryAuth() {
		if (currentRoute != R.id.transaction_retry_auth) {
			Timber.tag(TAG()).i("showRetryAuth")
			navController.navigate(R.id.transaction_retry_auth, null, navOptions)
		}
	}

	override fun showSignature() {
		if (currentRoute != R.id.transaction_signature) {
			Timber.tag(TAG()).i("showSignature")
			navController.navigate(R.id.transaction_signature, null, navOptions)
		}
	}

	override fun showSplash() {
		Timber.tag(TAG()).i("showSplash")
		// The graph is inflated with the inflater of the NavHostFragment's controller and then set
		// on this router's controller; setGraph resets the stack to the new start destination,
		// splash.
		val navController = (activity.supportFragmentManager.findFragmentById(navHostId) as NavHostFragment).navController
		val inflater = navController.navInflater
		val graph = inflater.inflate(R.navigation.payment_nav_graph)
		graph.startDestination = R.id.splash
		this.navController.setGraph(graph, null)
	}

	override fun showStartTransaction(type: TerminalType?) {
		if (currentRoute != R.id.transaction_info) {
			Timber.tag(TAG()).i("showStartTransaction")
			// A null type keeps the earlier choice, so for example after showTerminalInfo(NEO),
			// showStartTransaction(null) still sends "NEO".
			selectedTerminalType = type ?: selectedTerminalType
			val bundle = bundleOf(
				"terminal_type" to selectedTerminalType.name
			)
			(activity as PaymentActivity).setConnectingToSavedTerminal(false)
			navController.navigate(R.id.transaction_info, bundle, navOptions)
		}
	}

	/**
	 * Intentionally does nothing; this router shows no screen for a connected terminal.
	 */
	override fun showTerminalConnected() { }

	override fun showTerminalConnection(serialNumber: String?, address: String, manufacturer: String, isAllocated: Boolean, isPaired: Boolean, fromSavedTerminal: Boolean, fromTerminalTypeSelection: TerminalType?) {
		if (currentRoute != R.id.terminal_connect) {
			Timber.tag(TAG()).i("showPairingConnection")
			(activity as PaymentActivity).setConnectingToSavedTerminal(fromSavedTerminal)
			(activity as PaymentActivity).setConnectingToSavedTerminalFromSelection(fromTerminalTypeSelection)
			// Map the manufacturer to its terminal type, falling back to GO
			selectedTerminalType = if (selectedTerminalType == TerminalType.GO || manufacturer != Manufacturer.DSPREAD.name) {
				if (manufacturer == Manufacturer.MIURA.name)
					TerminalType.PRO_LITE
				else if (manufacturer == Manufacturer.DATECS.name)
					TerminalType.NEO
				else if (manufacturer == Manufacturer.KOZEN.name)
					TerminalType.P5
				else if (manufacturer == Manufacturer.NEXGO.name)
					TerminalType.N86
				else
					TerminalType.GO
			}
			else
				TerminalType.GO
			// The bundle carries the raw manufacturer string, not the mapped type; the type is
			// only stored for later screens.
			val bundle = bundleOf(
				"serial_number" to serialNumber,
				"address" to address,
				"manufacturer" to manufacturer,
				"is_allocated" to isAllocated,
				"is_paired" to isPaired,
				"from_saved_terminal" to fromSavedTerminal
			)
			navController.navigate(R.id.terminal_connect, bundle, navOptions)
		}
	}

	override fun showTerminalInfo(type: TerminalType) {
		if (currentRoute != R.id.terminal_info) {
			Timber.tag(TAG()).i("showPairingInstruction: ${type.name}")
			selectedTerminalType = type
			val bundle = bundleOf(
				"terminal_type" to selectedTerminalType.name
			)
			navController.navigate(R.id.terminal_info, bundle, navOptions)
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
			val bundle = bundleOf(
				"terminal_type" to selectedTerminalType.name
			)
			navController.navigate(R.id.terminal_on_info, bundle, navOptions)
		}
	}

	override fun showTerminalSelection(resetNavigation: Boolean) {
		if (currentRoute != R.id.terminal_select) {
			Timber.tag(TAG()).i("showTerminalSelection")
			// The local navOptions hides the field. With resetNavigation set, the current route is
			// popped inclusively, so Back from the selection screen skips the screen it was opened
			// from.
			val navOptions = if (resetNavigation)
				navOptionsBuilder.let {
					it.setPopUpTo(currentRoute, true)
					it.build()
				}
			else
				this.navOptions
			// Sends the remembered type, which is GO unless an earlier call changed it.
			val bundle = bundleOf(
				"terminal_type" to selectedTerminalType.name
			)
			navController.navigate(R.id.terminal_select, bundle, navOptions)
		}
	}

	override fun showTerminalTip(type: TerminalType?) {
		if (currentRoute != R.id.terminal_tip) {
			Timber.tag(TAG()).i("showTerminalTip")
			selectedTerminalType = type ?: selectedTerminalType
			val bundle = bundleOf(
				"terminal_type" to selectedTerminalType.name
			)
			navController.navigate(R.id.terminal_tip, bundle, navOptions)
		}
	}

	override fun showTerminalUpdate() {
		if (currentRoute != R.id.terminal_update) {
			Timber.tag(TAG()).i("showTerminalUpdate")
			navController.navigate(R.id.terminal_update, null, navOptions)
		}
	}

	override fun showTransactionWarning() {
		if (currentRoute != R.id.transaction_warning) {
			Timber.tag(TAG()).i("showTransactionWarning")
			navController.navigate(R.id.transaction_warning, null, navOptions)
		}
	}

	override fun showTroubleshooting(type: TerminalType?) {
		if (currentRoute != R.id.bluetooth_troubleshooting) {
			Timber.tag(TAG()).i("showBluetoothTroubleshooting")
			selectedTerminalType = type ?: selectedTerminalType
			val bundle = bundleOf(
				"terminal_type" to selectedTerminalType.name
			)
			navController.navigate(R.id.bluetooth_troubleshooting, bundle, navOptions)
		}
	}

	/**
	 * Adds the payment screens to whatever set the base class defines; the union means the base
	 * entries always stay included.
	 */
	override val blockScreensSet: Set<Int> get() {
		return setOf(
			R.id.terminal_tip,
			R.id.terminal_connect,
			R.id.transaction_processing,
			R.id.bluetooth_troubleshooting,
			R.id.transaction_info,
			R.id.transaction_qr_info,
			R.id.receipt
		) + super.blockScreensSet
	}

	/**
	 * Merged with the base set; onDestinationChanged hides the cancel button for ids in
	 * hideCancelScreens.
	 */
	override val hideCancelScreensSet: Set<Int> get() {
		return setOf(
			R.id.terminal_update,
			R.id.transaction_warning,
			R.id.transaction_processing,
			R.id.transaction_retry_auth,
			R.id.transaction_complete,
			R.id.receipt,
			R.id.error
		) + super.hideCancelScreensSet
	}

}
