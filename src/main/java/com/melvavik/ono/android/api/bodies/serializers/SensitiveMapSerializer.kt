/*
 * Writes a SensitiveMap in one of two forms fixed at construction: the raw valueMap as a JSON
 * object when revealSecretContent is true, otherwise the wrapper's toString() as a JSON string.
 */
package com.melvavik.ono.android.api.bodies.serializers

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.melvavik.ono.common.models.SensitiveMap
import java.lang.reflect.Type

internal class SensitiveMapSerializer (
        private val revealSecretContent: Boolean = false
) : JsonSerializer<SensitiveMap> {
    /**
     * A null map is written by Gson as the text null, which parses back to JsonNull in either
     * branch.
     */
    override fun serialize(sensitiveMap: SensitiveMap?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return if (revealSecretContent) {
            JsonParser().parse(Gson().toJson(sensitiveMap?.valueMap))
        } else {
            JsonParser().parse(Gson().toJson(sensitiveMap?.toString()))
        }
    }
}
