/*
 * Relays feature updates to an optional listener that can be set or replaced at any time, and logs
 * each update.
 */
package com.melvavik.ono.common.modules.sdk

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.sdk.models.OnoFeature

internal class SdkEventListenerHandler() : SdkEventListener {
    var listener: SdkEventListener? = null

    override fun featuresUpdated(features: List<OnoFeature>) {
        // With no listener set, nothing is delivered, but the update is still logged.
        listener?.featuresUpdated(features)
        // The log names the listener class, or null if unset, and lists each feature as
        // featureType:enabled, comma-separated.
        Logger.d(OnoSDK.loggingTag("SdkEventListenerHandler(listener: ${listener?.let { it::class.simpleName }})", "featuresUpdated"), features.joinToString { "${it.featureType}:${it.enabled}" })
    }
}
