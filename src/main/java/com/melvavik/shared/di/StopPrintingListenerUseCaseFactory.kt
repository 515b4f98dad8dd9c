/*
 * Builds a StopPrintingListenerUseCase as a Koin definition function, with its PrintingRepository
 * resolved from the calling scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.domain.printing.StopPrintingListenerUseCase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StopPrintingListenerUseCaseFactory :
    Function2<Scope, DefinitionParameters, StopPrintingListenerUseCase> {
    /**
     * Each call creates a new instance; if the scope cannot resolve PrintingRepository, Koin's get
     * throws.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StopPrintingListenerUseCase = StopPrintingListenerUseCase(
        scope.get<PrintingRepository>(),
    )
}
