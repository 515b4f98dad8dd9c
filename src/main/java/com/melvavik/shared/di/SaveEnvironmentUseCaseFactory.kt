/*
 * Builds a SaveEnvironmentUseCase as a Koin definition function, with PreferenceStorage resolved
 * from the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.core.SaveEnvironmentUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SaveEnvironmentUseCaseFactory :
    Function2<Scope, DefinitionParameters, SaveEnvironmentUseCase> {
    /**
     * Each call creates a new instance; if the scope cannot resolve PreferenceStorage, Koin's get
     * throws.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SaveEnvironmentUseCase = SaveEnvironmentUseCase(
        scope.get<PreferenceStorage>(),
    )
}
