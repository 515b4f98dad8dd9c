/*
 * Koin factory that returns a new GetEMVApplicationListUseCase, resolving its one dependency
 * through scope.get() by the constructor's parameter type.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.transaction.GetEMVApplicationListUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetEMVApplicationListFactory :
    (Scope, DefinitionParameters) -> GetEMVApplicationListUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetEMVApplicationListUseCase = GetEMVApplicationListUseCase(scope.get())
}
