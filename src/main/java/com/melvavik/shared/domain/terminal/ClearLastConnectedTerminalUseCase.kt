/*
 * Forgets the last connected terminal by setting the stored preference to null, which
 * GetLastConnectedTerminalUseCase then returns.
 */
package com.melvavik.shared.domain.terminal

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.common.UseCase

class ClearLastConnectedTerminalUseCase(private val preferenceStorage: PreferenceStorage) : UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        preferenceStorage.terminal = null
    }

}
