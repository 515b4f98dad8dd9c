package com.melvavik.ono.android.utils

import android.content.Context
import com.melvavik.shared.utils.EmulatorUtil

/**
 * Tells the reader providers whether they run on an emulator; the heuristic is the shared layer's.
 */
class EmulatorDetector(private val context: Context) {
    fun isEmulator(): Boolean = EmulatorUtil.isEmulator
}
