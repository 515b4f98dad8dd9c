/*
 * Forms one step of the reconnect loop: after a one-second pause it probes device info to decide
 * whether the link is really back. A non-null answer hands off to reconnectFinished with the same
 * attempt number. A null answer marks the service as disconnected and schedules checkReconnect
 * with the attempt number plus one.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.melvavik.ono.common.logging.Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun MiuraSDKService.checkReconnectAfterDelay(
    mpiClient: MpiClient,
    attempt: Int,
    onReconnect: () -> Unit,
    onDisconnected: () -> Unit
) {
    delay(1000)
    if (mpiClient.getDeviceInfo(InterfaceType.MPI) != null) {
        Logger.d(
            tag,
            "Device capabilities not null, means connection is solid"
        )

        reconnectFinished(
            mpiClient,
            attempt,
            onReconnect,
            onDisconnected
        )
    } else {
        Logger.w(
            tag,
            "Device capabilities null, treat as still disconnected"
        )

        deviceDisconnected = true

        // GlobalScope ties the retry to no caller scope, so this function returns without waiting
        // for the next attempt.
        GlobalScope.launch {
            // The gap is converted from seconds to milliseconds; a setting of 5, for example,
            // waits 5000 ms.
            delay(betweenAttemptDelayInSeconds.times(1000))
            checkReconnect(
                mpiClient,
                attempt.plus(1),
                onReconnect,
                onDisconnected
            )
        }
    }
}
