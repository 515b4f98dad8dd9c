/*
 * Finds the adapter position of the item a SnapHelper is currently snapped to.
 */
package com.melvavik.payment_ui_sdk.extensions

import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

internal fun SnapHelper.getSnapPosition(recyclerView: RecyclerView): Int {
    val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
    // NO_POSITION is returned if there is no layout manager or no view to snap to.
    val snapView: View = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
    return layoutManager.getPosition(snapView)
}
