/*
 * Koin factory that builds a GetConnectedTerminalUseCase, filling its one constructor argument
 * from the resolving scope on each invocation.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.GetConnectedTerminalUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetConnectedTerminalFactory :
    (Scope, DefinitionParameters) -> GetConnectedTerminalUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetConnectedTerminalUseCase = GetConnectedTerminalUseCase(scope.get())
}
