@file:JvmName("PlatformKt")

package com.melvavik.ono.common.utils

/**
 * Android actual for getPlatform; always reports PlatformType.Android.
 */
actual fun getPlatform(): PlatformType {
    return PlatformType.Android
}
