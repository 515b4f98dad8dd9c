package com.melvavik.payment_ui_sdk.presentation.router

import com.melvavik.payment_ui_sdk.screens.error.data.ErrorBinding

/**
 * showLogin matches TerminalRouter's. Print failures go through showPrintError rather than the
 * inherited showError, though both take an ErrorBinding.
 */
interface PrintRouter : Router {
    /**
     * Navigates to `Login`
     * @see LoginScreen
     */
    fun showLogin()

    /**
     * Navigates to `Print`.
     * @see PrintScreen
     */
    fun showPrint()

    /**
     * Navigates to `ErrorScreen`.
     * @see ErrorScreen
     */
    fun showPrintError(error: ErrorBinding)
}
