/*
 * Groups the SDK feature-list update under one sealed Command.Group, so a `when` over
 * SdkEventCommands must cover FeaturesUpdated.
 */
package com.melvavik.ono.common.modules.sdk

import com.melvavik.ono.common.modules.sdk.models.OnoFeature
import com.melvavik.ono.common.store.Command

/**
 * Commands for the SdkEventListener
 */
sealed class SdkEventCommands : Command.Group() {
    data class FeaturesUpdated(val features: List<OnoFeature>) : Command.FullContentOnLog()
}
