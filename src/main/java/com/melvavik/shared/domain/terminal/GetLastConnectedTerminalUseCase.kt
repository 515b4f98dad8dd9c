/*
 * Returns the terminal info that SaveLastConnectedTerminalUseCase saved in preferences; the result
 * is null after ClearLastConnectedTerminalUseCase has run.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.terminal.ConnectedTerminalInfo
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class GetLastConnectedTerminalUseCase(private val preferenceStorage: PreferenceStorage) : UseCase<Unit, ConnectedTerminalInfo?>() {

    override fun execute(parameters: Unit): ConnectedTerminalInfo? {
        return preferenceStorage.terminal
    }

}
