/*
 * Switches the repository's QR transaction listener off by passing false to the same method the
 * start use case calls with true.
 */
package com.melvavik.shared.domain.qr

import com.melvavik.shared.data.QRTransactionRepository
import com.melvavik.shared.domain.common.UseCase

class StopQRTransactionListenerUseCase(private val repository: QRTransactionRepository) : UseCase<Unit, Unit>() {

    override fun execute(parameters: Unit) {
        repository.startRepoListener(false)
    }

}
