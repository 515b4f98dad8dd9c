/*
 * Writes a SensitiveString in one of two forms fixed at construction: the raw value when
 * revealSecretContent is true, otherwise the wrapper's toString(), each emitted as a JSON string.
 */
package com.melvavik.ono.android.api.bodies.serializers

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.melvavik.ono.common.models.SensitiveString
import java.lang.reflect.Type

internal class SensitiveStringSerializer (
        private val revealSecretContent: Boolean = false
) : JsonSerializer<SensitiveString> {
    override fun serialize(sensitiveString: SensitiveString?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return if (revealSecretContent) {
            // For example, a value of abc becomes the JSON string "abc"; a null input becomes
            // JsonNull because Gson writes it as null.
            JsonParser().parse(Gson().toJson(sensitiveString?.value))
        } else {
            JsonParser().parse(Gson().toJson(sensitiveString?.toString()))
        }
    }
}
