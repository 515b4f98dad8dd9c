/*
 * Koin definition that builds a CancelQRTransactionUseCase from the scope's
 * QRTransactionRepository and ignores its parameters.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.domain.transaction.CancelQRTransactionUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CancelQRTransactionUseCaseDefinition : Function2<Scope, DefinitionParameters, CancelQRTransactionUseCase> {
	/**
	 * Koin's get throws if no QRTransactionRepository definition can be resolved.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): CancelQRTransactionUseCase = CancelQRTransactionUseCase(scope.get<QRTransactionRepository>())
}
