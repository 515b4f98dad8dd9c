/*
 * Koin factory that produces a StartTransactionListenerUseCase, resolving its single constructor
 * dependency by type from the scope it is given.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.transaction.StartTransactionListenerUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartTransactionListenerFactory :
    (Scope, DefinitionParameters) -> StartTransactionListenerUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StartTransactionListenerUseCase = StartTransactionListenerUseCase(scope.get())
}
