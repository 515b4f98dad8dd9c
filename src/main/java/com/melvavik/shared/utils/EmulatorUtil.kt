/*
 * Guesses whether the app runs on an emulator by matching android.os.Build fields against
 * emulator-style strings, and one matching check is enough to give true.
 */
package com.melvavik.shared.utils

import android.os.Build

object EmulatorUtil {

  /**
   * Because this is a getter, it is recomputed on every read. && binds tighter than ||, so the
   * BRAND/DEVICE checks and the USER/MANUFACTURER checks only count as pairs.
   */
  val isEmulator: Boolean
    get() = (Build.FINGERPRINT.startsWith("generic")
        || Build.FINGERPRINT.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
        || Build.PRODUCT.contains("google_sdk")
        || Build.PRODUCT.contains("sdk")
        || Build.HARDWARE.contains("goldfish")
        || Build.HARDWARE.contains("ranchu")
        || Build.BOARD.contains("unknown")
        || Build.ID.contains("FRF91")
        || Build.MANUFACTURER.contains("unknown")
        || Build.SERIAL == null || Build.TAGS.contains("test-keys")
        || Build.USER.contains("android-build") && !Build.MANUFACTURER.contains("Google"))
}
