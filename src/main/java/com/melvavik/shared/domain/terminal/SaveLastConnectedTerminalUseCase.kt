/*
 * Saves the given terminal info to preferences, replacing any earlier one.
 * GetLastConnectedTerminalUseCase reads it back, and ClearLastConnectedTerminalUseCase sets it to
 * null.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data.terminal.ConnectedTerminalInfo
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class SaveLastConnectedTerminalUseCase(private val preferenceStorage: PreferenceStorage) : UseCase<ConnectedTerminalInfo, Unit>() {

    override fun execute(parameters: ConnectedTerminalInfo) {
        preferenceStorage.terminal = parameters
    }

}
