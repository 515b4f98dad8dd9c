/*
 * Koin definition that builds a SaveOnoMerchantIdUseCase on the PreferenceStorage resolved from
 * the scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.core.SaveOnoMerchantIdUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SaveOnoMerchantIdUseCaseDefinition : Function2<Scope, DefinitionParameters, SaveOnoMerchantIdUseCase> {
	/**
	 * Koin's get throws if no PreferenceStorage definition is available in this scope.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): SaveOnoMerchantIdUseCase = SaveOnoMerchantIdUseCase(scope.get<PreferenceStorage>())
}
