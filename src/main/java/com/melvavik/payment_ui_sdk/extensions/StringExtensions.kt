/*
 * Checks strings against the platform's built-in email and phone patterns.
 */
package com.melvavik.payment_ui_sdk.extensions

import android.util.Patterns

internal fun String.isValidEmail() = Patterns.EMAIL_ADDRESS.matcher(this).matches()

internal fun String.isValidPhone() = Patterns.PHONE.matcher(this).matches()
