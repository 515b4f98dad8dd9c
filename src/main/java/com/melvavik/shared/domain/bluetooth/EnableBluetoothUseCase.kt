/*
 * Passes the request to enable Bluetooth on to the repository; calling it through UseCase.invoke
 * runs it on the background scheduler.
 */
package com.melvavik.shared.domain.bluetooth

import com.melvavik.shared.data.BluetoothRepository
import com.melvavik.shared.domain.common.UseCase

class EnableBluetoothUseCase(private val repository: BluetoothRepository) : UseCase<Unit, Unit>() {
    override fun execute(parameters: Unit) = repository.enableBluetooth()
}
