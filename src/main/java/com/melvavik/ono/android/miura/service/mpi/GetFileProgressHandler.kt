/*
 * Relays file download progress from the device to the listener, tagging each progress value with
 * the file name and that file's position among all the files being fetched.
 */
package com.melvavik.ono.android.miura.service.mpi

import com.miurasystems.miuralibrary.api.utils.GetDeviceFile
import com.melvavik.ono.common.miura.service.miura.OnoMiuraListenerProtocol

class GetFileProgressHandler(
    private val fileName: String,
    private val listener: OnoMiuraListenerProtocol,
    private val fileNumber: Int,
    private val totalNumberOfFiles: Int
) : GetDeviceFile.ProgressCallback {
    override fun onProgress(progress: Float) {
        listener.onGetPedFileProgress(fileName, progress, fileNumber, totalNumberOfFiles)
    }
}
