/*
 * Koin definition that builds a LookupIntegratorTransactionsUseCase from the TransactionRepository
 * resolved in the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.LookupIntegratorTransactionsUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LookupIntegratorTransactionsUseCaseDefinition : Function2<Scope, DefinitionParameters, LookupIntegratorTransactionsUseCase> {
	/**
	 * Definition parameters are ignored, and resolution fails with a Koin exception if
	 * TransactionRepository is unregistered.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): LookupIntegratorTransactionsUseCase = LookupIntegratorTransactionsUseCase(scope.get<TransactionRepository>())
}
