// Written against OkHttp 3; OkHttp 4 keeps these calls as deprecated accessors.
@file:Suppress("DEPRECATION_ERROR", "DEPRECATION")

package com.melvavik.ono.android.api.jobs

import com.melvavik.ono.android.api.ApiNotInitialisedException
import com.melvavik.ono.android.logging.data.DbAdapter
import com.melvavik.ono.android.logging.data.LogMessage
import com.melvavik.ono.android.modules.core.service.CoreApiService
import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.utils.Messages
import okhttp3.MediaType
import okhttp3.RequestBody
import org.iq80.snappy.Snappy

class LogWriteJob(private val clientBillIdentifier: String,
                  private val deviceIdentifier: String?,
                  private val canFetchDetailed: Boolean,
                  private val globalMetadata: Map<String, Any>,
                  private val logMessages: List<LogMessage>,
                  private val completion: (Boolean) -> Unit): ABaseJob() {

    val LOG_TYPE_BILL = "bill"
    /**
     * Start and end dates come from the first and last entries in list order, and both are null
     * for an empty list; they are sent as the upload's date range.
     */
    private val startDate = if (logMessages.isEmpty()) null else logMessages[0].timestamp
    private val endDate = if (logMessages.isEmpty()) null else logMessages[logMessages.size - 1].timestamp

    companion object {
        private val TAG = "OnoSDK> ${LogWriteJob::class.java.simpleName}>"
    }

    /**
     * Serialises the messages, compresses them with Snappy and uploads them with the metadata as
     * JSON. If no API interface is available, the ApiNotInitialisedException passed in is the type
     * ABaseJob retries with capped backoff.
     */
    override fun onRun() {
        val uncompressedLogContentBytes = logsToBytes(logMessages)
        val compressedLogContentBytes = Snappy.compress(uncompressedLogContentBytes)
        val file = RequestBody.create(MediaType.parse("multipart/form-data"), compressedLogContentBytes)
        val gsonMapBodyRequest =  DbAdapter.GSON.toJson(globalMetadata)

        (OnoSDK.coreApiService() as CoreApiService).withApiInterfaceOrThrow(ApiNotInitialisedException(Exception(Messages.Error.COULD_NOT_CONNECT_TO_SERVER.translated()))) {
            // execute() runs the call synchronously on the job's worker thread, so onRun returns
            // only after the server answers.
            var response = it.uploadLogFile(clientBillIdentifier,
                    clientBillIdentifier,
                    LOG_TYPE_BILL,
                    deviceIdentifier,
                    "true",
                    canFetchDetailed.toString(),
                    startDate,
                    endDate,
                    true,
                    gsonMapBodyRequest,
                    file)
                    .execute()

            if (response.isSuccessful) {
                Logger.d(TAG, "Finished uploading log for $clientBillIdentifier")
                completion(true)
            } else {
                Logger.e(TAG, "Failed uploading log for $clientBillIdentifier")
                // completion(false) runs before the throw. ABaseJob cancels on codes 401 and 306
                // and otherwise retries, so a retried job can report completion again on a later
                // run.
                completion(false)
                throw LogWriteJobException(response.message(), response.code(), response.body())
            }
        }
    }

    /**
     * Each message's toString is followed by a newline. Kotlin's toByteArray encodes as UTF-8, and
     * an empty list yields an empty array.
     */
    private fun logsToBytes(logMessages: List<LogMessage>): ByteArray {
        val logContent = StringBuilder()
        logMessages.forEach{
            logContent.append(it).append('\n')
        }
        return logContent.toString().toByteArray()
    }
}
