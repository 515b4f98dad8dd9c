/*
 * Koin definition that builds a StopQRTransactionListenerUseCase from the QRTransactionRepository
 * resolved in the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.domain.qr.StopQRTransactionListenerUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StopQRTransactionListenerUseCaseDefinition : Function2<Scope, DefinitionParameters, StopQRTransactionListenerUseCase> {
	/**
	 * Definition parameters are ignored, so the use case depends only on the registered
	 * repository.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): StopQRTransactionListenerUseCase = StopQRTransactionListenerUseCase(scope.get<QRTransactionRepository>())
}
