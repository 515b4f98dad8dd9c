/*
 * Passes the given initialise parameters straight to the repository's configure call and adds no
 * checks or changes of its own.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.data.params.InitialiseParams
import com.melvavik.shared.domain.common.UseCase

class ConfigureOnoSDKUseCase(
    private val repository: OnoSDKRepository
) : UseCase<InitialiseParams, Unit>() {

    override fun execute(parameters: InitialiseParams) {
        repository.configure(parameters)
    }
}
