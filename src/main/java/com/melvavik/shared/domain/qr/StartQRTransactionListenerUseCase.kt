/*
 * Switches the repository's QR transaction listener on by passing true; the stop use case passes
 * false to the same method.
 */
package com.melvavik.shared.domain.qr

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.domain.common.UseCase

class StartQRTransactionListenerUseCase(private val repository: QRTransactionRepository) : UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        repository.startRepoListener(true)
    }

}
