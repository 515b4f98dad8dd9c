/*
 * Bundles SDK settings: a feature list, empty by default, and an update strategy that defaults to
 * None.
 */
package com.melvavik.ono.common.models

import com.melvavik.ono.common.modules.sdk.models.OnoFeature

data class SdkConfig(
    private val features: List<OnoFeature> = emptyList(),
    val featureUpdateStrategy: OnoFeatureUpdateStrategy = OnoFeatureUpdateStrategy.None
)
