package com.melvavik.payment_ui_sdk.presentation.router

import android.content.Intent
import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding

/**
 * Base contract for every flow router: back-stack queries, back and up navigation, finishing the
 * activity and the shared splash and error screens. currentRoute is an Int rather than a route
 * object, and finish comes both with and without a result for the caller.
 */
interface Router {
    /**
     * Determines whether this router is currently in a root screen.
     * @return true if the router is in a root screen
     */
    fun isInRootScreen(): Boolean

    /**
     * Determines whether the current active screen is one of the blocking back navigation screen.
     * @return true if the current screen is in the list of blockBackNavigation
     */
    fun isInBlockBackScreen(): Boolean

    /**
     * Navigates back
     */
    fun back()

    /**
     * Finish This activity and/ or set the result.
     *
     * @param resultCode resultCode to pass to the caller.
     * @param resultIntent data to pass to the caller.
     */
    fun finish(resultCode: Int, resultIntent: Intent)

    /**
     * Finishes the activity without setting any result.
     */
    fun finish()

    /**
     * Navigates to `Splash`.
     * @see SplashScreen
     */
    fun showSplash()

    /**
     * Clear activity and event listeners
     */
    fun clearListeners()

    /**
     * Returns the current route of the back stack.
     */
    val currentRoute: Int

    /**
     * Navigates either back or up.
     *
     * @return true if it successfully navigated either back or up, otherwise false
     */
    fun navigationUp(): Boolean

    /**
     * Navigates to `ErrorScreen`.
     * @param error data for the error screen.
     * @see ErrorScreen
     */
    fun showError(error: ErrorBinding)
}
