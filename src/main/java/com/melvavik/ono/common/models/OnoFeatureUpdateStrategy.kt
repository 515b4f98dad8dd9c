/*
 * Chooses how features are refreshed: not at all, or fetched on a fixed interval.
 */
package com.melvavik.ono.common.models

sealed class OnoFeatureUpdateStrategy {
    object None : OnoFeatureUpdateStrategy()
    data class SdkUpdatedFeatures(
        val fetchInEverySeconds: Long = 6 * 60 * 60 // 6 hours
    ) : OnoFeatureUpdateStrategy() {
        /**
         * Converts seconds to milliseconds, so the default 21600 seconds gives 21600000.
         */
        fun fetchIntervalMillis() = 1000 * fetchInEverySeconds
    }
}
