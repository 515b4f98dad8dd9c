/*
 * Builds the Datecs service for the given environment. In development on an emulator it wraps a
 * MockDatecsService; everywhere else it wraps a DatecsSDKService bound to the Android context.
 * Each path gives DatecsService and its inner service their own named dispatch from OnoSDK.
 */
package com.melvavik.ono.android.datecs

import android.content.Context
import com.melvavik.ono.android.datecs.service.DatecsSDKService
import com.melvavik.ono.android.utils.EmulatorDetector
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.datecs.service.DatecsService
import com.melvavik.ono.common.datecs.service.DatecsServiceProtocol
import com.melvavik.ono.common.datecs.service.MockDatecsService
import com.melvavik.ono.common.enums.Environment

object GetDatecsService {
    fun getService(context: Context, environment: Environment): DatecsServiceProtocol {
        val datecsService: DatecsService

        if (environment == Environment.DEVELOPMENT && EmulatorDetector(context).isEmulator()) {
            val datecsSDKService = MockDatecsService(
                OnoSDK.getDispatch("MockDatecsService"),
                false
            )
            datecsService = DatecsService(
                OnoSDK.getDispatch("DatecsService"),
                datecsSDKService = datecsSDKService
            )
        } else {
            // Regular physical device flow
            val datecsSDKService = DatecsSDKService(
                OnoSDK.getDispatch("DatecsSDKService"),
                context
            )
            datecsService = DatecsService(
                OnoSDK.getDispatch("DatecsService"),
                datecsSDKService = datecsSDKService,
            )

            // This runs only on the device path and only after DatecsService exists, because the
            // SDK service needs DatecsService as its listener before it can pass hardware
            // callbacks back up.
            datecsSDKService.setSDKServiceListener(datecsService)
        }
        return datecsService
    }
}
