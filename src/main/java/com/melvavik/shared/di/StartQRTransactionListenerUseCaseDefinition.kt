/*
 * Koin definition that builds a StartQRTransactionListenerUseCase from the QRTransactionRepository
 * resolved in the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.domain.qr.StartQRTransactionListenerUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartQRTransactionListenerUseCaseDefinition : Function2<Scope, DefinitionParameters, StartQRTransactionListenerUseCase> {
	/**
	 * The stop listener definition resolves the same repository type for its use case.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): StartQRTransactionListenerUseCase = StartQRTransactionListenerUseCase(scope.get<QRTransactionRepository>())
}
