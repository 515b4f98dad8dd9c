package com.melvavik.ono.common.modules.terminal.enums

// This is the straight up list of states that the terminal can be in.
enum class TerminalState {
    /**
     * Declaration order sets ordinal(), so new states go at the end.
     */
    CONNECTING,
    CONNECTED,
    UPDATING,
    DISCONNECTING,
    DISCONNECTED,
    UNAVAILABLE,
    UNKNOWN,
    BUSY,
    BUSY_TIP_ENTRY,
    PAIRING,
    PAIRED
}
