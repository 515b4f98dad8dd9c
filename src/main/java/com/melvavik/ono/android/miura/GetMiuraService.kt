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
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListener
import com.melvavik.ono.common.queue.TerminalCommandQueue
import java.util.Date

object GetMiuraService {
    fun getService(context: Context, environment: Environment): OnoMiuraServiceProtocol {
        // The mock is used only when both conditions hold, so development builds on a real device
        // still get the Miura SDK stack.
        return if (environment == Environment.DEVELOPMENT && EmulatorDetector(context).isEmulator) {
            MockOnoMiuraService(
                dispatch = OnoSDK.getDispatch("MockMiuraService"),
                startWithMockError = false,
                deviceSerial = "Android Emulator",
                getDateIsoString = { format -> DateFormat.format(format, Date()).toString() },
            )
        } else {
            val listener = OnoMiuraListener(
                coreDispatch = OnoSDK.getDispatch("OnoMiuraListener"),
            )
            val miuraSDKService = MiuraSDKService(miuraListener = listener)
            val commandQueue = TerminalCommandQueue(
                miuraService = miuraSDKService,
                coreDispatch = OnoSDK.getDispatch("MiuraCommandQueue"),
            )
            // The listener and queue need each other, so the queue is attached after both exist.
            // The listener is built first because the SDK service takes it in its constructor.
            listener.apply { setMiuraCommandQueue(commandQueue) }

            MiuraService(
                miuraCommandQueue = commandQueue,
                coreDispatch = OnoSDK.getDispatch("MiuraService"),
                updateService = UpdateService(context = context),
            )
        }
    }
}
