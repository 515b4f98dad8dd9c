/*
 * Translates device status change events from the library into the app's own status enum. It
 * forwards the result, together with the event's status text, to the listener. Each event is
 * logged before the companion extension converts its status.
 */
package com.melvavik.ono.android.miura.service.mpi

import com.miurasystems.miuralibrary.enums.DeviceStatus
import com.miurasystems.miuralibrary.events.DeviceStatusChange
import com.miurasystems.miuralibrary.events.MpiEventHandler
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.OnoMiuraUtils
import com.melvavik.ono.common.miura.enums.MiuraDeviceStatus
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListenerProtocol

class DeviceStatusEventHandler(val listener: OnoMiuraListenerProtocol): MpiEventHandler<DeviceStatusChange> {
    val TAG = OnoMiuraUtils.loggingTag("DeviceStatusEventHandler")

    override fun handle(deviceStatusChange: DeviceStatusChange) {
        Logger.d(TAG, "deviceStatusChange: $deviceStatusChange")
        // The status text goes to the listener unchanged, alongside the mapped status.
        listener.onDeviceStatusChanged(deviceStatusChange.deviceStatus.toOnoMiuraDeviceStatus(), deviceStatusChange.statusText)
    }

    companion object {
        /**
         * Maps the nine listed library statuses onto same-named values, and any other library
         * value becomes Unknown instead of throwing. For example, DeviceStatus.SeePhone becomes
         * MiuraDeviceStatus.SeePhone, while an unlisted value becomes Unknown.
         */
        fun DeviceStatus.toOnoMiuraDeviceStatus(): MiuraDeviceStatus {
            return when (this) {
                DeviceStatus.DevicePoweredOn -> MiuraDeviceStatus.DevicePoweredOn
                DeviceStatus.PinEntryEvent -> MiuraDeviceStatus.PinEntryEvent
                DeviceStatus.ApplicationSelection -> MiuraDeviceStatus.ApplicationSelection
                DeviceStatus.DeviceRebooting -> MiuraDeviceStatus.DeviceRebooting
                DeviceStatus.DevicePoweringOff -> MiuraDeviceStatus.DevicePoweringOff
                DeviceStatus.MPIRestarting -> MiuraDeviceStatus.MPIRestarting
                DeviceStatus.SeePhone -> MiuraDeviceStatus.SeePhone
                DeviceStatus.SuccessBeep -> MiuraDeviceStatus.SuccessBeep
                DeviceStatus.ErrorBeep -> MiuraDeviceStatus.ErrorBeep
                else -> MiuraDeviceStatus.Unknown
            }
        }
    }
}
