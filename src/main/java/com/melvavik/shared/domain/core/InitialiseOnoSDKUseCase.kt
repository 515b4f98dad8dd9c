/*
 * Hands the given parameters unchanged to the repository's initialise call; configure takes the
 * same parameter type but reaches another method.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.data.params.InitialiseParams
import com.melvavik.shared.domain.common.UseCase

class InitialiseOnoSDKUseCase(private val repository: OnoSDKRepository) :
    UseCase<InitialiseParams, Unit>() {

    override fun execute(parameters: InitialiseParams) {
        repository.initialise(parameters)
    }
}
