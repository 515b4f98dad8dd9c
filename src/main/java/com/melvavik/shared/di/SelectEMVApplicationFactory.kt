/*
 * Koin factory that builds a SelectEMVApplicationUseCase, taking its one constructor dependency
 * from the resolving scope on every call.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.transaction.SelectEMVApplicationUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SelectEMVApplicationFactory :
    (Scope, DefinitionParameters) -> SelectEMVApplicationUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SelectEMVApplicationUseCase = SelectEMVApplicationUseCase(scope.get())
}
