/*
 * Buffers bytes in both directions over a byte-stream link. Incoming bytes build up in
 * receiveQueue and are parsed into DatecsMessagePacket objects. Outgoing packets are serialized
 * into sendQueue and handed to byteWriter at most 20 bytes at a time. reset empties both queues,
 * and every public method logs exceptions instead of throwing them.
 */
package com.melvavik.ono.common.datecs.service.datecs

import com.melvavik.ono.common.OnoSDK
import com.melvavik.ono.common.datecs.models.DatecsMessagePacket
import com.melvavik.ono.common.logging.Logger
import kotlin.math.min

class DatecsMessageQueue(val byteWriter: (ByteArray) -> Boolean) {
    private val TAG = OnoSDK.loggingTag("datecs", "DatecsMessageQueue")

    var sendQueue: ByteArray = byteArrayOf()
    var receiveQueue: ByteArray = byteArrayOf()

    /**
     * Bytes of a partial packet stay in receiveQueue and are joined to the bytes of the next call,
     * so a packet split across reads is parsed once its tail arrives.
     */
    fun queueReadData(byteArray: ByteArray, messageHandler: (DatecsMessagePacket) -> Unit) {
        try {
            receiveQueue += byteArray

            if (receiveQueue.isEmpty()) return

            val bytesReadFromBuffer = DatecsMessagePacket.fromByteArray(receiveQueue) {
                messageHandler(it)
            }

            // Drop the bytes that were consumed as complete packets
            if (bytesReadFromBuffer > 0) {
                receiveQueue = receiveQueue.copyOfRange(bytesReadFromBuffer, receiveQueue.size)
            }
        } catch (exception: Exception) {
            Logger.e(TAG, exception.toString())
        }

    }

    fun writeQueue(): Boolean {
        try {
            if (sendQueue.isEmpty()) return false

            // A 45-byte sendQueue takes three calls to drain: 20, then 20, then 5 bytes.
            // sendMessage triggers only the first call, so the rest waits for later writeQueue
            // calls.
            val chunkSize = min(20, sendQueue.size) // Limit chunk to 20 bytes
            val chunk = sendQueue.copyOfRange(0, chunkSize)

            sendQueue = sendQueue.copyOfRange(chunkSize, sendQueue.size) // Remove sent chunk
            if (!byteWriter(chunk)) {
                // on fail, don't drop the failed chunk --> put it back on the queue
                sendQueue = chunk + sendQueue // put chunk back
            }

            // True means a chunk was attempted, whether or not byteWriter accepted it; false means
            // the queue was empty or an exception was caught.
            return true
        } catch (exception: Exception) {
            Logger.e(TAG, exception.toString())
        }

        return false
    }

    fun sendMessage(message: DatecsMessagePacket) {
        try {
            message.toByteArray()?.also {
                Logger.d(TAG, "sendMessage: ${it.size} bytes")
                sendQueue += it // Append new data
                writeQueue() // Start sending
            }
        } catch (exception: Exception) {
            Logger.e(TAG, exception.toString())
        }

    }

    fun reset() {
        Logger.i(TAG, "reset")

        sendQueue = byteArrayOf()
        receiveQueue = byteArrayOf()
    }
}
