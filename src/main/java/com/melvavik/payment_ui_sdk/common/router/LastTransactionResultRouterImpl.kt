/*
 * Router for the last-transaction-result host activity. On construction it subscribes itself to
 * destination changes, so each navigation shows or hides the host's cancel button; clearListeners
 * removes that subscription. showSplash installs the graph starting on splash. Later calls move to
 * the completion or receipt screen, each skipped when already there.
 */
package com.melvavik.payment_ui_sdk.common.router

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.router.LastTransactionResultRouter
import com.melvavik.payment_ui_sdk.screens.core.LastTransactionResultActivity
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

internal class LastTransactionResultRouterImpl(activity: LastTransactionResultActivity) :
    AppRouterImpl(activity, R.id.navHost), LastTransactionResultRouter {

    init {
        // Touching navController here resolves the lazy controller at once. This router must
        // therefore be built after the host's content view, including the nav host, is in place.
        navController.addOnDestinationChangedListener(this)
    }

    override fun showSplash() {
        Timber.tag(TAG()).i("showSplash")
        val navHostFragment =
            activity.supportFragmentManager.findFragmentById(navHostId) as NavHostFragment
        navHostFragment.navController.also { navController ->
            val navGraph = navController.navInflater.inflate(R.navigation.last_tranaction_result_nav_graph)
            // This overrides whatever start destination the XML graph declares, so the flow always
            // opens on splash.
            navGraph.startDestination = R.id.splash
            // setGraph replaces any existing graph and clears its back stack.
            this.navController.setGraph(navGraph, null)
        }
    }

    override fun clearListeners() {
        navController.removeOnDestinationChangedListener(this)
    }

    override fun showCompleteTransaction() {
        // A repeated call while already on the completion screen does nothing, which avoids a
        // duplicate back stack entry.
        if (currentRoute != R.id.transaction_complete) {
            Timber.tag(TAG()).i("showCompleteTransaction")
            navController.navigate(R.id.transaction_complete, null, navOptions)
        }
    }

    override fun showReceipt(fromError: Boolean) {
        if (currentRoute != R.id.receipt) {
            Timber.tag(TAG()).i("showReceipt")
            val bundle = Bundle()
            bundle.putBoolean("from_error", fromError)
            navController.navigate(R.id.receipt, bundle, navOptions)
        }
    }

    /**
     * Receipt is added to the base splash and error_info, giving three destinations where back is
     * blocked.
     */
    override val blockScreensSet: Set<Int>
        get() = setOf(
            R.id.receipt
        ) + super.blockScreensSet

    override val hideCancelScreensSet: Set<Int>
        get() = setOf(
            R.id.transaction_complete,
            R.id.receipt
        ) + super.hideCancelScreensSet

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        super.onDestinationChanged(controller, destination, arguments)
        // The set used here is the one snapshotted at construction. On transaction_complete,
        // receipt or splash the cancel button is hidden; elsewhere, for example on error_info, it
        // is shown.
        if (destination.id in hideCancelScreens) {
            (activity as LastTransactionResultActivity).showCancelButton(false)
        } else {
            (activity as LastTransactionResultActivity).showCancelButton(true)
        }
    }
}
