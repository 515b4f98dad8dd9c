/*
 * Serializable record of a feature's type and enabled state, with an optional business UUID and
 * optional minimum versions per platform.
 */
package com.melvavik.ono.common.modules.sdk.models

import kotlinx.serialization.Serializable

@Serializable
data class OnoFeature(
    val businessUUID: String?,
    val featureType: String,
    val enabled: Boolean,
    val enableOnVersions: MinimumEnabledVersion? = null
) {
    /**
     * Each of the five version fields is required, but the block itself defaults to null.
     */
    @Serializable
    data class MinimumEnabledVersion(
        val minAndroidAppVersion: String,
        val minAndroidVersion: String,
        val minIOSAppVersion: String,
        val minIOSVersion: String,
        val minPortalVersion: String
    )
}
