/*
 * Chooses the Dspread service for the environment. Development on an emulator gets a
 * MockDspreadService, which formats timestamps from the current Date with Android's DateFormat.
 * Every other case builds a Bluetooth QPOS chain: a listener, the SDK service that registers it,
 * and a command queue around that service. DspreadService then receives the queue and an
 * UpdateService.
 */
package com.melvavik.ono.android.dspread

import android.content.Context
import android.text.format.DateFormat
import com.melvavik.ono.android.dspread.service.QposSDKService
import com.melvavik.ono.android.modules.updating.UpdateService
import com.melvavik.ono.android.utils.EmulatorDetector
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.dspread.service.DspreadService
import com.melvavik.ono.common.dspread.service.DspreadServiceProtocol
import com.melvavik.ono.common.dspread.service.MockDspreadService
import com.melvavik.ono.common.dspread.service.qpos.IQposSDKService
import com.melvavik.ono.common.dspread.service.qpos.OnoQposListener
import com.melvavik.ono.common.dspread.service.qpos.QposCommandType
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.queue.TerminalCommandQueue
import java.util.Date

object GetDspreadService {
    fun getService(context: Context, environment: Environment): DspreadServiceProtocol {
        val dspreadService = if (environment == Environment.DEVELOPMENT && EmulatorDetector(context).isEmulator()) {

            // Emulator flow
            MockDspreadService(
                dispatch = OnoSDK.getDispatch("MockDspreadService"),
                isUnitTesting = false,
                dateTimeString = {
                    DateFormat.format(it, Date()).toString()
                }
            )
        } else {

            // Regular physical device flow
            val qposListener = OnoQposListener(OnoSDK.getDispatch("OnoQposListener"))
            val qposService = QposSDKService(context, qposListener)
            val qposCommandQueue = TerminalCommandQueue<IQposSDKService, QposCommandType>(qposService, dispatch = OnoSDK.getDispatch("QposCommandQueue"))
            qposListener.qposCommandQueue = qposCommandQueue

            DspreadService(qposCommandQueue, UpdateService(context), dispatch = OnoSDK.getDispatch("DspreadService"))
        }

        return dspreadService
    }
}
