/*
 * Koin definition that builds a GetQRTransactionUseCase from the QRTransactionRepository resolved
 * in the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.domain.qr.GetQRTransactionUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetQRTransactionUseCaseDefinition : Function2<Scope, DefinitionParameters, GetQRTransactionUseCase> {
	/**
	 * Parameters passed at lookup time are not read, so callers cannot supply the repository.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): GetQRTransactionUseCase = GetQRTransactionUseCase(scope.get<QRTransactionRepository>())
}
