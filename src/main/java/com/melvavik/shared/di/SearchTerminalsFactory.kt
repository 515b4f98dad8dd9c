/*
 * Koin factory that creates a SearchTerminalsUseCase, resolving its one constructor argument by
 * type from the supplied scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.terminal.SearchTerminalsUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SearchTerminalsFactory :
    (Scope, DefinitionParameters) -> SearchTerminalsUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SearchTerminalsUseCase = SearchTerminalsUseCase(scope.get())
}
