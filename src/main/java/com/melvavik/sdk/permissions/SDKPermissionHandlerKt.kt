@file:JvmName("SDKPermissionHandlerKt")

package com.melvavik.sdk.permissions

import android.content.Context

/**
 * Uses a fresh handler with no waiting and no failure callback, so a missing permission just stops
 * the chain.
 */
fun withPermissionRequest(permissions: Int, context: Context, permissionGrantedCallback: (() -> Unit)?) {
    SDKPermissionHandler().requestPermissions(
        permissionCheck = permissions,
        context = context,
        permissionGrantedCallback = permissionGrantedCallback
    )
}
