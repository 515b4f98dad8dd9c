/*
 * Drives navigation for the refund flow inside the refundHost of RefundActivity, on top of the
 * shared AppRouterImpl behaviour. The router registers itself as a destination listener when it is
 * built, so every screen change passes through onDestinationChanged, which toggles the activity's
 * cancel button until clearListeners detaches it. Each show method navigates to one destination
 * with the base navOptions and does nothing if that destination is already current. showSplash
 * instead replaces the whole graph.
 */
package com.melvavik.payment_ui_sdk.common.router

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavInflater
import androidx.navigation.fragment.NavHostFragment
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.router.RefundRouter
import com.melvavik.payment_ui_sdk.screens.core.RefundActivity
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.getEventScreenNameValue
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

class RefundRouterImpl(
    activity: RefundActivity,
) : AppRouterImpl(activity, R.id.refundHost), RefundRouter {

    /**
     * The refund complete and receipt screens are listed here, and unlike the terminal router this
     * set does not add the base router's set.
     */
    override val blockScreensSet: Set<Int>
        get() = setOf(R.id.refund_complete, R.id.refund_receipt)
    override val hideCancelScreensSet: Set<Int>
        get() = setOf(R.id.refund_complete, R.id.refund_receipt)

    init {
        // Registered once here. Without the matching clearListeners call, the controller keeps
        // holding this router and, through it, the activity.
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
        // Base handling runs first. Then the cancel button is hidden only when the new destination
        // id is in hideCancelScreens and shown for every other screen, so each change resets it.
        super.onDestinationChanged(controller, destination, arguments)
        if (hideCancelScreens.contains(destination.id)) {
            (activity as RefundActivity).showCancelButton(
                false
            )
        } else {
            (activity as RefundActivity).showCancelButton(
                true
            )
        }
    }

    override fun showCompleteRefund() {
        if (currentRoute != R.id.refund_complete) {
            Timber.tag(TAG()).i("showCompleteRefund")
            navController.navigate(R.id.refund_complete, null, navOptions)
        }
    }

    override fun showError(error: ErrorBinding) {
        // The error travels as a Parcelable under the key "error", and the error screen has to
        // read it with that same key.
        if (currentRoute != R.id.error_info) {
            Timber.tag(TAG()).i("showRefundError: ${error.getEventScreenNameValue()}")
            val args = Bundle().apply {
                putParcelable("error", error)
            }
            navController.navigate(R.id.error_info, args, navOptions)
        }
    }

    override fun showReceipt(fromError: Boolean) {
        if (currentRoute != R.id.refund_receipt) {
            Timber.tag(TAG()).i("showRefundReceipt")
            // from_error tells the receipt screen whether it was reached from the error path.
            val args = Bundle().apply {
                putBoolean("from_error", fromError)
            }
            navController.navigate(R.id.refund_receipt, args, navOptions)
        }
    }

    override fun showRefund() {
        if (currentRoute != R.id.refund_login) {
            Timber.tag(TAG()).i("showRefundLogin")
            navController.navigate(R.id.refund_login, null, navOptions)
        }
    }

    override fun showSplash() {
        Timber.tag(TAG()).i("showRefundSplash")
        val host = activity?.supportFragmentManager?.findFragmentById(navHostId) as NavHostFragment
        val navController = host.navController
        val navInflater: NavInflater = navController.navInflater
        val graph: NavGraph = navInflater.inflate(R.navigation.refund_nav_graph)
        // The splash screen becomes the start destination before setGraph runs, so setting the
        // graph opens splash in place of the existing back stack.
        graph.startDestination = R.id.refund_splash
        this.navController.setGraph(graph, null)
    }

}
