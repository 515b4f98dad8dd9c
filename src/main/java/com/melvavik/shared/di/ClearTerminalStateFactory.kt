/*
 * Koin factory that builds a ClearTerminalStateUseCase, taking its one constructor dependency from
 * the resolving scope on every call.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.ClearTerminalStateUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ClearTerminalStateFactory :
    (Scope, DefinitionParameters) -> ClearTerminalStateUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ClearTerminalStateUseCase = ClearTerminalStateUseCase(scope.get())
}
