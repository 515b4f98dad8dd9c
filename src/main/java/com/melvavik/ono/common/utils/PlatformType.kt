package com.melvavik.ono.common.utils

/**
 * Enum representing different platform types
 */
enum class PlatformType {
    IOS,
    Android;
}
