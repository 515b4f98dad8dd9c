/*
 * Picks the terminal service implementation for the SDK: a mock service when running the
 * DEVELOPMENT environment on an emulator, otherwise a real service built as a chain. In the real
 * chain, the listener feeds the SDK service, the SDK service is wrapped by a command queue, and
 * the queue is passed to MiuraService. The listener gets its reference to the queue only after the
 * queue exists.
 */
package com.melvavik.ono.android.miura

import android.content.Context
import android.text.format.DateFormat
import com.melvavik.ono.android.miura.service.MiuraSDKService
import com.melvavik.ono.android.modules.updating.UpdateService
import com.melvavik.ono.android.utils.EmulatorDetector
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.miura.service.MiuraService
import com.melvavik.ono.common.miura.service.MockOnoMiuraService
import com.melvavik.ono.common.miura.service.OnoMiuraServiceProtocol
import com.melvavik.ono.common.miura.service.miura.IMiuraSDKService
import com.melvavik.ono.common.miura.service.miura.MiuraCommandType
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListener
import com.melvavik.ono.common.queue.TerminalCommandQueue
import java.util.Date

object GetMiuraService {
    fun getService(context: Context, environment: Environment): OnoMiuraServiceProtocol {
        // Both conditions must hold, so a physical device in DEVELOPMENT still gets the real
        // service.
        return if (environment == Environment.DEVELOPMENT && EmulatorDetector(context).isEmulator()) {
            MockOnoMiuraService(
                dispatch = OnoSDK.getDispatch("MockMiuraService"),
                isUnitTesting = false,
                deviceName = "Android Emulator",
                dateTimeString = { DateFormat.format(this, Date()).toString() },
            )
        } else {
            val listener = OnoMiuraListener(
                dispatch = OnoSDK.getDispatch("OnoMiuraListener"),
            )
            val miuraSDKService = MiuraSDKService(listener = listener)
            val commandQueue = TerminalCommandQueue<IMiuraSDKService, MiuraCommandType>(
                sdkService = miuraSDKService,
                dispatch = OnoSDK.getDispatch("MiuraCommandQueue"),
            )
            // The listener is created before the queue, so the queue is assigned to it afterwards,
            // closing the loop between them before MiuraService is built.
            listener.apply { miuraCommandQueue = commandQueue }

            MiuraService(
                miuraCommandQueue = commandQueue,
                dispatch = OnoSDK.getDispatch("MiuraService"),
                updateService = UpdateService(context = context),
            )
        }
    }
}
