package com.melvavik.payment_ui_sdk.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/**
 * The device's Android id, sent as the device identifier when a reader is allocated. An empty
 * string when there is no context or no id.
 */
@SuppressLint("HardwareIds")
fun getDeviceUUID(context: Context?): String =
    context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""
