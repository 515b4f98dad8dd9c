/*
 * Converts a Terminal into a TerminalBinding and maps its model or manufacturer to a TerminalType.
 * The model decides whenever it is known; the manufacturer is consulted only for UNKNOWN models.
 */
package com.melvavik.payment_ui_sdk.presentation.binding.terminal

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.enums.TerminalModel
import com.melvavik.ono.common.modules.terminal.enums.TerminalState
import com.melvavik.ono.common.modules.terminal.models.Terminal
import com.melvavik.payment_ui_sdk.screens.terminal.data.TerminalType
import com.melvavik.shared.data.terminal.describeTerminal

object TerminalConverter {

    fun fromData(terminal: Terminal): TerminalBinding {
        // Every binding property except isAllocated is set, so isAllocated keeps its default
        // false.
        return TerminalBinding().apply {
            // A known model supplies the display name; for UNKNOWN, the manufacturer's description
            // is used instead.
            name = if (terminal.model != TerminalModel.UNKNOWN) {
                TerminalModel.describe(terminal.model)
            } else {
                terminal.manufacturer.describeTerminal()
            }
            address = terminal.address
            serialNumber = terminal.serialNumber
            // Both enums are matched by constant name; valueOf throws IllegalArgumentException if
            // a name has no counterpart.
            manufacturer = Manufacturer.valueOf(terminal.manufacturer.name)
            state = TerminalState.valueOf(terminal.state.name)
            connectionError = terminal.connectionError
            isPaired = terminal.isPaired
            type = fromData(terminal.model, terminal.manufacturer)
            stateMessage = terminal.statusMessage
        }
    }

    /**
     * For example, model QPOS_MINI gives GO, while model UNKNOWN with manufacturer KOZEN gives P5.
     * A known but unlisted model gives LITE, and an UNKNOWN model from an unlisted manufacturer
     * gives PRO_LITE.
     */
    fun fromData(model: TerminalModel, manufacturer: Manufacturer): TerminalType =
        if (model != TerminalModel.UNKNOWN) {
            when (model) {
                TerminalModel.QPOS -> TerminalType.GO
                TerminalModel.QPOS_MINI -> TerminalType.GO
                TerminalModel.M010 -> TerminalType.PRO
                TerminalModel.NEO -> TerminalType.NEO
                TerminalModel.P3 -> TerminalType.P3
                TerminalModel.P5 -> TerminalType.P5
                TerminalModel.P12 -> TerminalType.P12
                TerminalModel.N86 -> TerminalType.N86
                TerminalModel.N6 -> TerminalType.N6
                else -> TerminalType.LITE
            }
        } else {
            when (manufacturer) {
                Manufacturer.DSPREAD -> TerminalType.GO
                Manufacturer.KOZEN -> TerminalType.P5
                Manufacturer.DATECS -> TerminalType.NEO
                Manufacturer.NEXGO -> TerminalType.N86
                else -> TerminalType.PRO_LITE
            }
        }
}
