package com.melvavik.ono.common.modules.sdk

import com.melvavik.ono.common.modules.sdk.models.OnoFeature

/**
 * Callbacks that clients can listen to, to be informed of changes in the SDK.
 */
interface SdkEventListener {
    /**
     * Called any time the features are updated
     */
    fun featuresUpdated(features: List<OnoFeature>)
}
