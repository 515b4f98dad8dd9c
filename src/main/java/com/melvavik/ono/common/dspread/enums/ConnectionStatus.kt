/*
 * Enumerates the terminal connection phases, from initializing through buzzer setup and
 * disconnecting.
 */
package com.melvavik.ono.common.dspread.enums

enum class ConnectionStatus {
    INITIALIZING,
    SETTING_SHUTDOWN,
    GETTING_ID,
    GETTING_INFO,
    QUICK_RESET,
    GETTING_EMV_CONFIG_VERSION,
    DISCONNECTING,
    SETTING_BUZZER_STATUS,
}
