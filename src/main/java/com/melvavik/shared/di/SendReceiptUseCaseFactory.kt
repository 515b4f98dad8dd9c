/*
 * Builds a SendReceiptUseCase as a Koin definition function, taking its TransactionRepository from
 * the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.TransactionRepository
import com.melvavik.shared.domain.transaction.SendReceiptUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SendReceiptUseCaseFactory :
    Function2<Scope, DefinitionParameters, SendReceiptUseCase> {
    /**
     * Each call creates a new instance, and the repository comes from the scope Koin passes in.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SendReceiptUseCase = SendReceiptUseCase(
        scope.get<TransactionRepository>(),
    )
}
