/*
 * Has the repository register its Bluetooth listener; it returns nothing beyond the status that
 * UseCase reports.
 */
package com.melvavik.shared.domain.bluetooth

import com.melvavik.shared.data.BluetoothRepository
import com.melvavik.shared.domain.common.UseCase

class StartBluetoothListenerUseCase(private val repository: BluetoothRepository) : UseCase<Unit, Unit>() {
    override fun execute(parameters: Unit) = repository.setBluetoothRepoListener()
}
