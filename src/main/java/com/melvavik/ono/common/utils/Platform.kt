package com.melvavik.ono.common.utils

/**
 * Android version of getPlatform; always reports PlatformType.Android.
 */
fun getPlatform(): PlatformType {
    return PlatformType.Android
}

@JvmField
val platform: PlatformType = getPlatform()
