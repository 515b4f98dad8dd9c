/*
 * Holds one log entry and turns it into JSON, both for toString and for Java serialization. The
 * readable timestamp is derived from timestampMillis when the object is built. writeObject writes
 * that JSON as UTF-8 bytes. readObject parses the JSON back with Gson and copies each value into
 * the final fields through setField.
 */
package com.melvavik.ono.android.logging.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.melvavik.ono.android.logging.logger.LogDateFormat
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamException
import java.io.Serializable
import java.util.Date

class LogMessage(
        internal val logLevel: Int,
        internal val component: String,
        internal val message: String,
        internal val timestampMillis: Long,
        internal val metadata: JsonElement?
) : Serializable {
    /**
     * If formatting the given millis throws, the string shows the construction time instead, so it
     * can differ from timestampMillis.
     */
    internal val timestamp: String = try {
        LogDateFormat.instance.format(timestampMillis)
    } catch (e: Exception) {
        LogDateFormat.instance.format(Date())
    }

    override fun toString(): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty("component", component)
        jsonObject.addProperty("logLevel", logLevel)
        jsonObject.addProperty("message", message)
        jsonObject.addProperty("timestampMillis", timestampMillis)
        jsonObject.addProperty("timestamp", timestamp)
        // A null metadata is stored as JSON null.
        jsonObject.add("metadata", metadata)

        return jsonObject.toString()
    }

    @Throws(IOException::class)
    private fun writeObject(out: ObjectOutputStream) {
        val jsonString = this.toString()
        // Only the JSON bytes are written, with no default field data, so readObject reads the
        // stream back as text.
        out.write(jsonString.toByteArray(Charsets.UTF_8))
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(input: ObjectInputStream) {
        val log = Gson().fromJson(InputStreamReader(input), LogMessage::class.java)
        try {
            setField("logLevel", log.logLevel)
            setField("component", log.component)
            setField("message", log.message)
            setField("timestamp", log.timestamp)
            // timestampMillis is rebuilt by parsing the timestamp string, not copied from the
            // parsed object.
            setField("timestampMillis", LogDateFormat.instance.parse(log.timestamp))
            setField("metadata", log.metadata)
        } catch (e: Exception) {
            // Any reflection or parse failure reaches the caller as an IOException, matching the
            // declared throws.
            throw IOException(e)
        }

    }

    @Suppress("unused")
    @Throws(ObjectStreamException::class)
    private fun readObjectNoData() {
        // Do nothing
    }

    /**
     * Sets one of this object's fields through reflection, even though it is final.
     */
    @Throws(Exception::class)
    private fun <T> setField(fieldName: String, value: T) {
        val field = LogMessage::class.java.getDeclaredField(fieldName)
        field.isAccessible = true
        field.set(this, value)
        field.isAccessible = false
    }
}
