/*
 * Installs an update by streaming each downloaded file to the reader and then hard-resetting it.
 * Files are sent one at a time in the map's key order, with a progress line on the display. The
 * first missing or failed file reports an unsuccessful update and stops the run. After all copies
 * succeed, the reader is reset and success is reported only once it reconnects.
 */
package com.melvavik.ono.android.miura.service

import com.miurasystems.miuralibrary.MpiClient
import com.miurasystems.miuralibrary.enums.InterfaceType
import com.melvavik.ono.common.miura.models.OnoMiuraText
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.miurasystems.miuralibrary.api.utils.StreamBinaryFile
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.miura.models.OnoMiuraOS
import com.melvavik.ono.common.miura.service.update.UpdateUtils
import com.melvavik.ono.common.modules.terminal.enums.TerminalStatusMessage
import java.io.ByteArrayInputStream

internal class PerformUpdateAction(
    private val downloadedFiles: Map<String, ByteArray?>,
    private val service: MiuraSDKService,
    private val os: OnoMiuraOS?,
    private val availableUpdate: AvailableUpdate
) : (MpiClient) -> Unit {
    override fun invoke(mpiClient: MpiClient) {
        val totalNumberOfFiles = downloadedFiles.size
        downloadedFiles.keys.forEachIndexed { index, type ->
            val updateText = OnoMiuraText("Copying file ${index + 1} / $totalNumberOfFiles")
            // A null byte array aborts the whole update. The return leaves invoke, not just this
            // iteration, so later files are never copied.
            val data = downloadedFiles[type] ?: run {
                service.listener.onUpdateFinished(availableUpdate, false, "Error reading file $type")
                return
            }
            // Version of the last listed update file of this type
            val version = availableUpdate.files.lastOrNull { it.type == type }?.version
            // The target filename depends on the type, the OS and the version; the version is null
            // when no listed file has this type.
            val mappedType = UpdateUtils.mapUpdateTypeToFilename(type, os, version)
            Logger.i(service.tag, "Start: Copying file $mappedType, file ${index+1} of $totalNumberOfFiles", component = Logger.Component.UPDATE_COMPONENT)
            // -1f is shown before streaming starts. During streaming, progress is the callback's
            // value divided by the file size: 512 with a 2048-byte file gives 0.25.
            service.displayTerminalProgressText(updateText, -1f, mpiClient)
            val copySuccessful = StreamBinaryFile.streamBinaryFile(
                mpiClient,
                InterfaceType.MPI,
                mappedType,
                ByteArrayInputStream(data),
                { progress ->
                    service.displayTerminalProgressText(updateText, progress / data.size.toFloat(), mpiClient)
                }
            )
            if (copySuccessful) {
                Logger.i(service.tag, "Finished: Copying file ${index+1} / ${totalNumberOfFiles}", component = Logger.Component.UPDATE_COMPONENT)
            } else {
                service.listener.onUpdateFinished(availableUpdate, false, "Error streaming file $type")
                return
            }
        }
        // Runs only after every file has copied; the reader shows a rebooting message and the
        // listener gets an installing status.
        mpiClient.displayText(InterfaceType.MPI, OnoMiuraText.REBOOTING.toCenteredText(), true, true, true)
        service.listener.terminalConnectingMessageUpdated(TerminalStatusMessage.UpdateMessages.INSTALLING_UPDATES.translated())
        // Success is reported from the reconnect callback; the trailing lambda reports a failed
        // update if the device never comes back.
        service.hardResetAndReconnectDevice(mpiClient, PerformUpdateReconnectCallback(mpiClient, service, availableUpdate)) {
            service.listener.onUpdateFinished(availableUpdate, false, "device never reconnected")
        }
    }
}

/**
 * Runs once the reader reconnects after the reset. It shows the update-complete text and then
 * reports a successful update with no error message.
 */
internal class PerformUpdateReconnectCallback(
    private val mpiClient: MpiClient,
    private val service: MiuraSDKService,
    private val availableUpdate: AvailableUpdate
) : () -> Unit {
    override fun invoke() {
        finishUpdate()
    }

    private fun finishUpdate() {
        mpiClient.displayText(
            InterfaceType.MPI,
            OnoMiuraText.UPDATE_COMPLETE.toCenteredText(),
            true,
            true,
            true
        )

        service.listener.onUpdateFinished(availableUpdate, true, null)
    }

}
