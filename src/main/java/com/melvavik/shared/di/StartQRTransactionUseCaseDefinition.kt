/*
 * Koin definition that builds a StartQRTransactionUseCase from two dependencies resolved in the
 * requesting scope: QRTransactionRepository and PreferenceStorage.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.data_prefs.PreferenceStorage
import com.melvavik.shared.domain.qr.StartQRTransactionUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartQRTransactionUseCaseDefinition : Function2<Scope, DefinitionParameters, StartQRTransactionUseCase> {
	/**
	 * The arguments follow the constructor's positional order, with the repository first and the
	 * storage second; if either cannot be resolved, Koin throws.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): StartQRTransactionUseCase = StartQRTransactionUseCase(
		scope.get<QRTransactionRepository>(),
		scope.get<PreferenceStorage>(),
	)
}
