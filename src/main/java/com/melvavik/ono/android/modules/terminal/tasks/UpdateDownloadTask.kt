/*
 * Downloads the URL passed to execute into outputFile on a background thread, reporting percent
 * progress and a final result through two callbacks. doInBackground streams the response body in
 * 4096-byte chunks and publishes progress as it goes. onProgressUpdate and onPostExecute run on
 * the main thread and forward to onProgress and onComplete. onComplete receives null on success,
 * or a message for a non-200 response or a caught exception.
 */
package com.melvavik.ono.android.modules.terminal.tasks

import android.os.AsyncTask
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

class UpdateDownloadTask(
    private val outputFile: File,
    private val onProgress: (Int) -> Unit,
    private val onComplete: (String?) -> Unit,
) : AsyncTask<String?, Int, String?>() {
    /**
     * Only the first URL argument is used.
     */
    override fun doInBackground(vararg sUrl: String?): String? {
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(sUrl[0])
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                // A non-200 status ends the task with a message such as "Server returned HTTP 404
                // Not Found", before outputFile is opened.
                return "Server returned HTTP " + connection.responseCode + " " +
                        connection.responseMessage
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            val fileLength = connection.contentLength

            // download the file
            input = connection.inputStream
            output = FileOutputStream(outputFile)
            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            // read returns the number of bytes read, or -1 at end of stream, which ends the loop.
            count = input?.read(data) ?: -1
            while (count != -1) {
                // allow canceling
                if (isCancelled) {
                    // Cancelling stops the copy early, and AsyncTask then reports through
                    // onCancelled instead of onPostExecute.
                    input!!.close()
                    break
                }
                total += count.toLong()
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    // For example, 1024000 of 2048000 bytes gives 1024000 * 100 / 2048000 = 50.
                    // total is a Long, so the multiplication does not overflow on large files.
                    publishProgress((total * 100 / fileLength).toInt())
                output.write(data, 0, count)
                count = input?.read(data) ?: -1
            }
        } catch (e: Exception) {
            // Any failure, such as a malformed URL or an I/O error, is returned as the result
            // string instead of being thrown.
            return e.toString()
        } finally {
            // Close errors are swallowed so that disconnect still runs.
            try {
                output?.close()
                input?.close()
            } catch (ignored: IOException) {
            }
            connection?.disconnect()
        }
        return null
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)

        if (values.isNotEmpty()) {
            // A null progress value is reported as 0.
            onProgress(values[0] ?: 0)
        }
    }

    override fun onPostExecute(result: String?) {
        onComplete(result)
    }
}
