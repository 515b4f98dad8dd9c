/*
 * Drives navigation for the printing flow inside printHost, in the same way as the payment router
 * but with the print graph. Each show method navigates only when not already on its target, so
 * repeated events do not duplicate screens. The router registers itself as a destination listener
 * in init, and clearListeners must be called to detach it; each change toggles the activity's
 * cancel button.
 */
package com.melvavik.payment_ui_sdk.common.router

import android.os.Bundle

import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment

import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.router.PrintRouter
import com.melvavik.payment_ui_sdk.screens.core.PrintActivity
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.getEventScreenNameValue
import com.melvavik.shared.extensions.TAG

import timber.log.Timber

internal class PrintRouterImpl (activity: PrintActivity) : AppRouterImpl(activity, R.id.printHost), PrintRouter {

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
		super.onDestinationChanged(controller, destination, arguments)
		if (destination.id in hideCancelScreens)
			(activity as PrintActivity).showCancelButton(false)
		else
			(activity as PrintActivity).showCancelButton(true)
	}

	override fun showError(error: ErrorBinding) {
		if (currentRoute != R.id.error_info) {
			// The screen name from the error is logged so the log shows which error led here.
			Timber.tag(TAG()).i("showError: ${error.getEventScreenNameValue()}")
			// The ErrorBinding goes into the bundle under "error", the key the error screens read
			// it from.
			val bundle = bundleOf(
				"error" to error
			)
			navController.navigate(R.id.error_info, bundle, navOptions)
		}
	}

	override fun showLogin() {
		if (currentRoute != R.id.printing_login) {
			Timber.tag(TAG()).i("showPrintLogin")
			navController.navigate(R.id.printing_login, null, navOptions)
		}
	}

	override fun showPrint() {
		if (currentRoute != R.id.print) {
			Timber.tag(TAG()).i("showPrint")
			navController.navigate(R.id.print, null, navOptions)
		}
	}

	override fun showPrintError(error: ErrorBinding) {
		if (currentRoute != R.id.print_error) {
			Timber.tag(TAG()).i("showPrintError")
			val bundle = bundleOf(
				"error" to error
			)
			navController.navigate(R.id.print_error, bundle, navOptions)
		}
	}

	/**
	 * Replaces the graph with a fresh print graph that starts at splash, which clears the existing
	 * back stack.
	 */
	override fun showSplash() {
		Timber.tag(TAG()).i("showSplash")
		val navController = (activity.supportFragmentManager.findFragmentById(navHostId) as NavHostFragment).navController
		val inflater = navController.navInflater
		val graph = inflater.inflate(R.navigation.print_nav_graph)
		graph.startDestination = R.id.splash
		this.navController.setGraph(graph, null)
	}

	/**
	 * Unlike the payment router, this set does not add super.blockScreensSet, so any base entries
	 * are left out.
	 */
	override val blockScreensSet: Set<Int> get() {
		return setOf(
			R.id.print_error,
			R.id.print,
		)
	}

	/**
	 * Only the print screen hides the cancel button; the base set is not merged in.
	 */
	override val hideCancelScreensSet: Set<Int> get() {
		return setOf(
			R.id.print,
		)
	}

}
