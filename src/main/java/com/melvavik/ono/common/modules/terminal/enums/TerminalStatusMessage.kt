/*
 * Groups the fixed Translatable status texts, each a key with an English fallback, and builds the
 * progress text shown during terminal updates. Update text comes from an AvailableUpdate's
 * position in the sequence plus a caller-supplied stage message.
 */
package com.melvavik.ono.common.modules.terminal.enums

import com.melvavik.ono.common.localisation.Localise
import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate

object TerminalStatusMessage {

    val CONNECTED = Translatable("onoSDK_connected", "Connected")
    val DISCONNECTED = Translatable("onoSDK_disconnected", "Disconnected")

    object Busy {
        val PROCESSING_TRANSACTION =
            Translatable("onoSDK_busy_processing", "Busy processing a transaction")
    }

    object UpdateMessages {
        val PROCESSING_UPDATES = Translatable("onoSDK_update_processing","Processing update...")
        val DOWNLOADING_UPDATES = Translatable("onoSDK_update_downloading", "Downloading update...")
        val COPYING_UPDATES = Translatable("onoSDK_update_transferring", "Transferring update...")
        val INSTALLING_UPDATES = Translatable("onoSDK_update_installing", "Installing update...")

        fun getUpdatingMessage(
            message: String,
            availableUpdate: AvailableUpdate
        ) : String {
            // The three arguments fill the %s slots in order: index, total, then message. A
            // missing index or total becomes 1, so updateIndex 2 with null totalUpdates gives
            // "update 2 of 1".
            return Localise.string("onoSDK_update_message", "Performing update %s of %s\n%s\nPlease be patient, updates can take up to 5 minutes to complete",
                arrayOf(
                    (availableUpdate.updateIndex ?: 1).toString(),
                    (availableUpdate.totalUpdates ?: 1).toString(),
                    message
                ).asList()
            )
        }
    }
}
