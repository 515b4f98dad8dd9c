/*
 * Rebuilds a SensitiveMap from JSON by reading the element as a string-to-string map with a fresh
 * Gson, so the passed context and adapters registered on the outer Gson are not used.
 */
package com.melvavik.ono.android.api.bodies.deserializers

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.melvavik.ono.common.models.SensitiveMap
import java.lang.reflect.Type

internal class SensitiveMapDeserializer : JsonDeserializer<SensitiveMap> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SensitiveMap {
        return SensitiveMap(Gson().fromJson(json, object:TypeToken<Map<String, String>>(){}.type))
    }
}
