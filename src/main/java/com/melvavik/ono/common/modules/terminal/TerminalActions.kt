package com.melvavik.ono.common.modules.terminal

import com.melvavik.ono.common.modules.terminal.enums.Manufacturer
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.store.Action

/**
 * Only groups the actions; the nested classes are not inner, so they need no TerminalActions
 * instance.
 */
class TerminalActions {
    data class UpdateTerminalInfo(val manufacturer: Manufacturer) : Action.FullContentOnLog()

    data class UpdatesAvailable(val availableUpdates: List<AvailableUpdate>) : Action.FullContentOnLog()

    data class UpdatesFailed(val errorMessage: String) : Action.FullContentOnLog()
}
