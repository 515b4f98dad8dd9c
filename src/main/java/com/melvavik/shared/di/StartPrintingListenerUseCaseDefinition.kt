/*
 * Koin definition that builds a StartPrintingListenerUseCase from the PrintingRepository resolved
 * in the requesting scope.
 */
package com.melvavik.shared.di

import com.melvavik.shared.data.PrintingRepository
import com.melvavik.shared.domain.printing.StartPrintingListenerUseCase
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object StartPrintingListenerUseCaseDefinition : Function2<Scope, DefinitionParameters, StartPrintingListenerUseCase> {
	/**
	 * Definition parameters are ignored, and Koin throws if PrintingRepository cannot be resolved.
	 */
	override fun invoke(scope: Scope, parameters: DefinitionParameters): StartPrintingListenerUseCase = StartPrintingListenerUseCase(scope.get<PrintingRepository>())
}
