/*
 * Static helpers, exposed through @JvmStatic for binding expressions and Java, that turn booleans
 * and resource ids from layouts into view visibility, alpha and images.
 */
package com.melvavik.payment_ui_sdk.common.binding

import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout

object ViewBinding {
    @JvmStatic
    fun setVisibility(view: View, show: Boolean) {
        // GONE frees the layout space. visible() below keeps the space by using INVISIBLE.
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun visible(view: View, isVisible: Boolean) {
        view.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
    }

    @JvmStatic
    fun setFocused(view: ConstraintLayout, isFocused: Boolean) {
        if (isFocused) {
            view.alpha = 1f
        } else {
            // Unfocused layouts are dimmed to half opacity.
            view.alpha = 0.5f
        }
    }

    @JvmStatic
    fun setImageResource(imageView: ImageView, resource: Int) {
        imageView.setImageResource(resource)
    }
}
