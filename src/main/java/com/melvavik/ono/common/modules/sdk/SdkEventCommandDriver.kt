/*
 * Turns store commands into SdkEventListener callbacks, forwarding the feature list carried by
 * each FeaturesUpdated command.
 */
package com.melvavik.ono.common.modules.sdk

import com.melvavik.ono.common.store.Command
import com.melvavik.ono.common.store.CommandDriver

internal class SdkEventCommandDriver(private val eventListener: SdkEventListener) : CommandDriver() {
    /**
     * Any other command type goes to unhandledOrIgnored, tagged with SdkEventCommands as its
     * class.
     */
    override fun receiveCommand(command: Command) = when (command) {
        is SdkEventCommands.FeaturesUpdated -> eventListener.featuresUpdated(command.features)
        else -> unhandledOrIgnored(command, SdkEventCommands::class)
    }
}
