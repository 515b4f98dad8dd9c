/*
 * Holds three P2PE readiness flags and derives both a transacting check and a string-keyed map.
 */
package com.melvavik.ono.common.miura.models

data class OnoMiuraP2PEStatus(
    val isInitialised: Boolean,
    val isPINReady: Boolean,
    val isCardDataReady: Boolean,
) {
    /**
     * isInitialised is not checked here.
     */
    val isReadyForTransacting: Boolean
        get() = isCardDataReady && isPINReady

    /**
     * isCardDataReady is reported under the key "isSREDReady".
     */
    fun asMap(): Map<String, Boolean> = mapOf(
        "isInitialised" to isInitialised,
        "isSREDReady" to isCardDataReady,
        "isPINReady" to isPINReady,
    )
}
