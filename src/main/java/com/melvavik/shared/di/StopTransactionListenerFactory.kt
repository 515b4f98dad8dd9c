/*
 * Koin factory that returns a StopTransactionListenerUseCase, resolving its one constructor
 * dependency through scope.get() from the supplied scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.transaction.StopTransactionListenerUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StopTransactionListenerFactory :
    (Scope, DefinitionParameters) -> StopTransactionListenerUseCase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StopTransactionListenerUseCase = StopTransactionListenerUseCase(scope.get())
}
