package com.melvavik.ono.common.miura.enums

/**
 * Status changes the Miura terminal reports on its own.
 */
enum class MiuraDeviceStatus {
    DevicePoweredOn,
    DevicePoweringOff,
    DeviceRebooting,
    MPIRestarting,
    PinEntryEvent,
    ApplicationSelection,
    SeePhone,
    SuccessBeep,
    ErrorBeep,
    Unknown,
}
