/*
 * Downloads each file listed in an AvailableUpdate into the app cache directory, reads it back
 * into memory and checks its MD5 checksum against the expected value. downloadAndVerifyUpdate
 * starts one download per file through getByteArrayFromURL. That method runs an UpdateDownloadTask
 * and, when the task completes, returns the bytes and checksum produced by readFile and
 * calculateMD5. Verified bytes collect in a map keyed by file type, and onComplete receives a copy
 * once the map holds as many entries as the update lists files. A checksum mismatch calls
 * onFailure with the file type.
 */
package com.melvavik.ono.android.modules.updating

import android.content.Context
import com.melvavik.ono.android.modules.terminal.tasks.UpdateDownloadTask
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.modules.terminal.models.AvailableUpdate
import com.melvavik.ono.common.modules.updating.IOnoUpdateService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class UpdateService(context: Context) : IOnoUpdateService {
    val TAG = "OnoSDK> UpdateService>"

    /**
     * Downloads are written under this directory, which is captured once at construction.
     */
    private val cacheDir: File = context.getCacheDir()

    override fun downloadAndVerifyUpdate(availableUpdate: AvailableUpdate, onComplete: (Map<String, ByteArray>)->Unit, onFailure: (String)->Unit) {
        Logger.i(TAG, "downloadAndVerifyUpdate: $availableUpdate")
        // This map is shared by every download callback, and its size is what decides when the
        // whole update is done.
        val updateTypeFileMap: MutableMap<String, ByteArray> = mutableMapOf()

        // Run through all files, download and verify them
        for (file in availableUpdate.files) {
            // Results are handled in this callback once the task for this file reports completion,
            // not in the loop itself.
            getByteArrayFromURL(file.type, file.url) {
                byteArray, md5sum ->
                val expectedMd5Sum: String = file.md5sum.lowercase()

                // Error condition detected!
                if (md5sum != expectedMd5Sum) {
                    Logger.e(TAG, "Got byteArray of size ${byteArray.size} expected ${file.size}, got md5sum $md5sum expected ${file.md5sum} from URL: ${file.url}")
                    onFailure("${file.type} download could not be verified")
                } else {
                    updateTypeFileMap[file.type] = byteArray

                    // If this was the last successful download/verification
                    if (updateTypeFileMap.count() == availableUpdate.files.count()) {
                        // toMap hands out a separate copy, so the caller does not hold the mutable
                        // map.
                        onComplete(updateTypeFileMap.toMap())
                    }
                }

            }
        }
    }

    /**
     * Downloads the file at the URI and passes its content as a byte array, together with its MD5 checksum
     */
    private fun getByteArrayFromURL(updateType: String, fileURL: String, onComplete: (ByteArray, String?)->Unit) {
        // The temp file name comes from the update type, for example type "firmware" gives
        // "firmware-temp-update.update" in the cache directory.
        val outputFile: File = File(cacheDir, "$updateType-temp-update.update")

        Logger.i(TAG, "getByteArrayFromURL: $fileURL")
        val updateTask = UpdateDownloadTask(
            // File to put into
            outputFile,

            // Progress report
            { percent: Int ->
                Logger.d(TAG, "Update $updateType progress: $percent")
            },

            // Completion listener
            { exceptions: String? ->
                Logger.i(TAG, "Update $updateType complete! ${exceptions?.let { "Error: $it" } ?: "No-error"}")

                // A non-null string means the task failed, and the empty array with a null
                // checksum passes that failure on to the caller.
                if (exceptions != null) {
                    onComplete(ByteArray(0), null)
                } else {
                    // The file is read fully into memory here, and calculateMD5 then hashes it
                    // again from disk in a second pass.
                    val byteArray: ByteArray = readFile(outputFile)
                    onComplete(byteArray, calculateMD5(outputFile))
                }
            }
        )
        updateTask.execute(fileURL)
    }

    /**
     * reads a file and returns the result in the form of a byte array
     */
    private fun readFile(file: File): ByteArray {
        // Bytes are collected here, so on a read error the bytes read so far (possibly none) are
        // returned instead of an exception being thrown.
        val out = ByteArrayOutputStream()
        try {
            // use closes the stream even when reading throws, and the loop stops when read returns
            // -1 at end of file.
            FileInputStream(file).use { s ->
                val buf = ByteArray(50)
                var len = 0
                while (len != -1) {
                    len = s.read(buf, 0, buf.size)
                    if (len != -1) {
                        out.write(buf, 0, len)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "Error reading file `${file.name}`: $e")
            e.printStackTrace()
        }
        return out.toByteArray()
    }

    /**
     * Calculates the MD5 checksum of a file.
     *
     * @param updateFile The file whose checksum we want to calculate.
     * @return The MD5 checksum of the file, or null if it could not be calculated.
     */
    private fun calculateMD5(updateFile: File): String? {
        // A null return means the checksum is unavailable, which the caller treats as a mismatch.
        val digest: MessageDigest = try {
            MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            Logger.e(TAG, "Exception while getting digest: $e")
            return null
        }
        val `is`: InputStream = try {
            FileInputStream(updateFile)
        } catch (e: FileNotFoundException) {
            Logger.e(TAG, "Exception while getting FileInputStream: $e")
            return null
        }
        val buffer = ByteArray(8192)
        var read: Int
        try {
            read = `is`.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = `is`.read(buffer)
            }
            val md5sum = digest.digest()
            // Signum 1 reads the 16 digest bytes as a non-negative number, so the hex string has
            // no minus sign.
            val bigInt = BigInteger(1, md5sum)
            // toString(16) drops leading zeros, so a digest starting with byte 0x0a yields only 31
            // digits until the padding below restores them.
            var output = bigInt.toString(16)

            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0')
            return output
        } catch (e: IOException) {
            Logger.e(TAG, "Unable to process file for MD5: $e")
            return null
        } finally {
            // The stream is closed whether or not hashing succeeded, and a close failure is only
            // logged and does not change the result.
            try {
                `is`.close()
            } catch (e: IOException) {
                Logger.e(TAG, "Exception on closing MD5 input stream: $e")
            }
        }
    }
}
