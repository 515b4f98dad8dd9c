/*
 * Koin factory that builds a StopTerminalSearchUseCase, taking its one constructor dependency from
 * the resolving scope on every call.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.StopTerminalSearchUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StopTerminalSearchFactory :
    (Scope, DefinitionParameters) -> StopTerminalSearchUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StopTerminalSearchUseCase = StopTerminalSearchUseCase(scope.get())
}
