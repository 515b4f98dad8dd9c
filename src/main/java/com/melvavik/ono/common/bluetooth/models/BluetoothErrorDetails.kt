/*
 * Bluetooth-specific error details built on ErrorDetails, where each case fixes its own
 * translatable user message.
 */
package com.melvavik.ono.common.bluetooth.models

import com.melvavik.ono.common.models.Translatable
import com.melvavik.ono.common.modules.transaction.models.ErrorDetails
import com.melvavik.ono.common.utils.Messages

sealed class BluetoothErrorDetails(
    userDescription: Translatable,
    debuggingInfo: Any? = null,
) : ErrorDetails(translatableUserDescription = userDescription,
    debuggingInfo = debuggingInfo
) {
    /**
     * Error for Bluetooth being off; it uses the BLUETOOTH_DISABLED message and passes the
     * debugging info on to the base class.
     */
    class BluetoothDisabled(
        debuggingInfo: Any?,
    ) : BluetoothErrorDetails(userDescription = Messages.Error.BLUETOOTH_DISABLED,
        debuggingInfo = debuggingInfo
    )
}
