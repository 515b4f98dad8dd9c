/*
 * Reads a JSON element as a plain String with a fresh Gson and wraps it in SensitiveString; the
 * deserialization context and any outer type adapters are ignored.
 */
package com.melvavik.ono.android.api.bodies.deserializers

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.melvavik.ono.common.models.SensitiveString
import java.lang.reflect.Type

internal class SensitiveStringDeserializer : JsonDeserializer<SensitiveString> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SensitiveString {
        return SensitiveString(Gson().fromJson(json, String::class.java))
    }
}
