/*
 * Takes no input and only delegates to the repository's refreshState call, returning nothing to
 * the caller.
 */
package com.melvavik.shared.domain.core

import com.melvavik.shared.data.OnoSDKRepository
import com.melvavik.shared.domain.common.UseCase

class RefreshStateUseCase(
    private val repository: OnoSDKRepository
): UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        repository.refreshState()
    }
}
