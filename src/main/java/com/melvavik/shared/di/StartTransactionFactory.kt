/*
 * Koin factory that builds a StartTransactionUseCase from two dependencies resolved out of the
 * given scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.domain.transaction.StartTransactionUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartTransactionFactory :
    (Scope, DefinitionParameters) -> StartTransactionUseCase {
    /**
     * Each scope.get() takes its type from the constructor parameter in that position, so the two
     * lookups follow the constructor's argument order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StartTransactionUseCase =
        StartTransactionUseCase(
            scope.get(),
            scope.get(),
        )
}
