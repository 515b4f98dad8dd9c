/*
 * Asks the repository whether Bluetooth is on; UseCase wraps the answer in a DataResult or posts
 * it to LiveData.
 */
package com.melvavik.shared.domain.bluetooth

import com.melvavik.shared.data.BluetoothRepository
import com.melvavik.shared.domain.common.UseCase

class IsBluetoothEnabledUseCase(private val repository: BluetoothRepository) : UseCase<Unit, Boolean>() {
    override fun execute(parameters: Unit) = repository.isBluetoothEnabled()
}
