package com.melvavik.ono.common.miura.enums

/**
 * The steps of connecting a Miura terminal, in the order the state machine walks them, and the
 * states after it.
 */
enum class MiuraConnectionStatus {
    CONNECTING,
    GET_DEVICE_CAPABILITIES,
    FETCHING_P2PE_STATUS_INFO,
    GET_PED_CONFIG_INFO,
    GET_BATTERY_STATUS,
    GET_TERMINAL_SOFTWARE_INFO,
    CONNECTED,
    CONNECTION_FAILED,
    DISCONNECTING;

    companion object {
        /** The statuses in which the connection is still being set up. */
        val connectingSteps: Set<MiuraConnectionStatus> = setOf(
            CONNECTING,
            GET_DEVICE_CAPABILITIES,
            FETCHING_P2PE_STATUS_INFO,
            GET_PED_CONFIG_INFO,
            GET_BATTERY_STATUS,
            GET_TERMINAL_SOFTWARE_INFO,
        )
    }
}
