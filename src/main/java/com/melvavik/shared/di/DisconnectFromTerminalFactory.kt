/*
 * Koin factory that creates a DisconnectFromTerminalUseCase whose one constructor dependency comes
 * from the scope passed in.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.DisconnectFromTerminalUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object DisconnectFromTerminalFactory :
    (Scope, DefinitionParameters) -> DisconnectFromTerminalUseCase {
    /**
     * The definition parameters are ignored, so callers cannot pass runtime values into this use
     * case.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DisconnectFromTerminalUseCase = DisconnectFromTerminalUseCase(scope.get())
}
