/*
 * Extension helpers that map a terminal Manufacturer to a display label and sort TerminalState
 * values into connected or disconnected groups.
 */
package com.melvavik.shared.data.terminal

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalState

/**
 * Three manufacturers get their own label, and every other value falls to the generic else branch,
 * so new enum entries need no change here.
 */
fun Manufacturer.describeTerminal(): String =
    when (this) {
        Manufacturer.DSPREAD -> "Yoco GO"
        Manufacturer.MIURA -> "Yoco Miura"
        Manufacturer.KOZEN -> "Yoco Kozen"
        else -> "Yoco Card machine"
    }

/**
 * A state missing from both sets makes both functions return false, and each set is rebuilt on
 * every call.
 */
fun TerminalState.connectedStates(): Boolean =
    setOf(
        TerminalState.CONNECTED,
        TerminalState.UPDATING,
        TerminalState.BUSY,
        TerminalState.BUSY_TIP_ENTRY
    ).contains(this)

fun TerminalState.disconnectedStates(): Boolean =
    setOf(
        TerminalState.DISCONNECTED,
        TerminalState.UNAVAILABLE,
        TerminalState.UNKNOWN
    ).contains(this)
