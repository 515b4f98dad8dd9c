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
import com.melvavik.ono.common.dspread.service.qpos.OnoQposListener
import com.melvavik.ono.common.enums.Environment
import com.melvavik.ono.common.queue.TerminalCommandQueue
import java.util.Date

object GetDspreadService {
    fun getService(context: Context, environment: Environment): DspreadServiceProtocol {
        val dspreadService = if (environment == Environment.DEVELOPMENT && EmulatorDetector(context).isEmulator()) {

            // Emulator flow
            MockDspreadService(
                transactionDispatch = OnoSDK.getDispatch("MockDspreadService"),
                shouldSucceed = false,
                timeProvider = {
                    DateFormat.format(it, Date()).toString()
                }
            )
        } else {

            // Regular physical device flow
            val qposListener = OnoQposListener(OnoSDK.getDispatch("OnoQposListener"))
            val qposService = QposSDKService(context, qposListener)
            val qposCommandQueue = TerminalCommandQueue(qposService, dispatcherConfig = OnoSDK.getDispatch("QposCommandQueue"))
            qposListener.setQposCommandQueue(qposCommandQueue)

            DspreadService(qposCommandQueue, UpdateService(context), transactionDispatch = OnoSDK.getDispatch("DspreadService"))
        }

        return dspreadService
    }
}
