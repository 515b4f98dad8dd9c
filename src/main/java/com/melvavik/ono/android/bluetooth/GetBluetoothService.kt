/*
 * Chooses the Bluetooth service implementation: a mock when a DEVELOPMENT build runs on an
 * emulator, otherwise the real service built from the context.
 */
package com.melvavik.ono.android.bluetooth

import android.content.Context
import com.melvavik.ono.android.bluetooth.service.BluetoothService
import com.melvavik.ono.android.utils.EmulatorDetector
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.bluetooth.service.BluetoothServiceProtocol
import com.melvavik.ono.common.bluetooth.service.MockBluetoothService
import com.melvavik.ono.common.enums.Environment

object GetBluetoothService {

    fun getService(context: Context, environment: Environment): BluetoothServiceProtocol {
        // The environment is checked first, so emulator detection only runs for DEVELOPMENT.
        return if (environment == Environment.DEVELOPMENT && EmulatorDetector(context).isEmulator()) {
            // development builds on an emulator use a mock service
            MockBluetoothService(OnoSDK.getDispatch("MockBluetoothService"))
        } else {
            // Any other environment, or a real device, lands here.
            BluetoothService(context, OnoSDK.getDispatch("BluetoothService"))
        }
    }
}
