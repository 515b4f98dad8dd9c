/*
 * Shared router over the Navigation component for the SDK's host activities. It resolves the
 * NavController of the given nav host lazily and wraps back, up, finish and error navigation with
 * logging. It also answers queries about the current destination and the back stack. Subclasses
 * widen the sets of destinations that block back or hide cancel by overriding the open getters,
 * which the base reads once during construction. Every navigation here uses the same fade options.
 */
package com.melvavik.payment_ui_sdk.common.router

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.fragment.FragmentNavigator
import com.melvavik.payment_ui_sdk.R
import com.melvavik.payment_ui_sdk.presentation.router.Router
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding
import com.melvavik.payment_ui_sdk.screens.error.data.getEventScreenNameValue
import com.melvavik.shared.extensions.TAG
import timber.log.Timber

abstract class AppRouterImpl(
    val activity: FragmentActivity,
    protected val navHostId: Int
) : Router, NavController.OnDestinationChangedListener {

    /**
     * This is lazy because the nav host view must exist before findNavController can resolve it.
     * The first access has to come after the activity's content is set.
     */
    val navController by lazy {
        Navigation.findNavController(activity, navHostId)
    }

    open val blockScreensSet: Set<Int>
        get() = setOf(
            R.id.splash,
            R.id.error_info
        )

    open val hideCancelScreensSet: Set<Int>
        get() = setOf(
            R.id.splash
        )

    /**
     * This is snapshotted during base-class construction by calling the open getter, which
     * dispatches to a subclass override before the subclass's own fields are initialised.
     * Overrides must therefore build their sets from constants only.
     */
    private val blockBackScreens = blockScreensSet

    val hideCancelScreens = hideCancelScreensSet

    override fun back() {
        Timber.tag(TAG()).i("back")
        navController.popBackStack()
    }

    override fun navigationUp(): Boolean {
        Timber.tag(TAG()).i("navigationUp")
        return navController.navigateUp()
    }

    override fun finish() {
        Timber.tag(TAG()).i("finish")
        activity.finish()
    }

    override fun finish(resultCode: Int, resultIntent: Intent) {
        Timber.tag(TAG()).i("finish resultCode: $resultCode")
        activity.setResult(resultCode, resultIntent)
        activity.finish()
    }

    override val currentRoute: Int get() {
        // -1 means there is no current destination, for example before any graph is set.
        return navController.currentDestination?.id ?: -1
    }

    override fun onDestinationChanged(controller: NavController, destination: NavDestination, arguments: Bundle?) {
        val fragment =
            activity.supportFragmentManager.findFragmentById(R.id.navHost)
        Timber.tag(TAG()).d("Navigating -> ${(destination as FragmentNavigator.Destination).className} [${fragment?.childFragmentManager?.backStackEntryCount}]")

    }

    override fun showError(error: ErrorBinding) {
        // If the error screen is already shown, a new error is dropped rather than stacked.
        if (currentRoute != R.id.error_info) {
            Timber.tag(TAG()).i("showError: ${error.getEventScreenNameValue()}")
            val bundle = Bundle()
            bundle.putParcelable("error", error)
            navController.navigate(R.id.error_info, bundle, navOptions)
        }
    }

    override fun isInRootScreen(): Boolean {
        val fragment = activity.supportFragmentManager.findFragmentById(navHostId)
        val backStackEntryCount = fragment?.childFragmentManager?.backStackEntryCount
        // A missing nav host gives null, which counts as not root. For example, a count of 1
        // returns true and a count of 2 returns false.
        return backStackEntryCount != null && backStackEntryCount <= 1
    }

    override fun isInBlockBackScreen(): Boolean {
        // A null destination id never matches, so having no destination means back is not blocked.
        return blockBackScreens.contains(navController.currentDestination?.id)
    }

    val navOptionsBuilder: NavOptions.Builder get() {
        return NavOptions.Builder()
            .setEnterAnim(R.anim.fade_in)
            .setExitAnim(R.anim.fade_out)
            .setPopEnterAnim(R.anim.fade_in)
            .setPopExitAnim(R.anim.fade_out)
    }

    /**
     * A new builder is created on every read, so callers may extend navOptionsBuilder without
     * affecting other navigations.
     */
    val navOptions: NavOptions get() = navOptionsBuilder.build()
}
