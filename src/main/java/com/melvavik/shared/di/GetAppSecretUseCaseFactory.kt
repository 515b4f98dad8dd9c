/*
 * Builds a GetAppSecretUseCase as a Koin definition function, taking PreferenceStorage from the
 * calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.core.GetAppSecretUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetAppSecretUseCaseFactory :
    Function2<Scope, DefinitionParameters, GetAppSecretUseCase> {
    /**
     * Each call creates a new instance, and the storage comes from the scope Koin passes in.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetAppSecretUseCase = GetAppSecretUseCase(
        scope.get<PreferenceStorage>(),
    )
}
