/*
 * Small view helpers for tinting a TextView's compound drawables and reading trimmed EditText
 * input.
 */
package com.melvavik.payment_ui_sdk.extensions

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat

internal fun TextView.setDrawableColor(color: Int) {
    compoundDrawables.filterNotNull().forEach { drawable ->
        drawable.colorFilter = PorterDuffColorFilter(
            ContextCompat.getColor(context, color),
            PorterDuff.Mode.SRC_IN
        )
    }
}

/**
 * Leading and trailing whitespace is removed, so input of only spaces gives an empty string.
 */
internal fun EditText.value() = text.toString().trim()
