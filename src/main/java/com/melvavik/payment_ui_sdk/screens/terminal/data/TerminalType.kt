/*
 * Lists terminal models, each paired with a display string such as "Pro/Lite".
 */
package com.melvavik.payment_ui_sdk.screens.terminal.data

enum class TerminalType(val type: String) {
    GO("Go"),
    PRO("Pro"),
    LITE("Lite"),
    PRO_LITE("Pro/Lite"),
    NEO("Neo"),
    P3("P3"),
    P5("P5"),
    P12("P12"),
    N86("N86"),
    N6("N6")
}
