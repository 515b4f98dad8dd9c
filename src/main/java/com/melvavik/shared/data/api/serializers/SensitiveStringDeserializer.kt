/*
 * Gson deserializer that wraps a JSON string in a SensitiveString and returns null for any other
 * primitive, such as a number or boolean.
 */
package com.melvavik.shared.data.api.serializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.melvavik.ono.common.models.SensitiveString

import java.lang.reflect.Type

class SensitiveStringDeserializer : JsonDeserializer<SensitiveString?> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): SensitiveString? {
        // Elements that are not primitives, such as objects or arrays, fail this cast with
        // ClassCastException rather than returning null.
        val primitive = (json as JsonPrimitive)

        return if (primitive.isString) {
            SensitiveString(primitive.asString)
        } else {
            null
        }
    }
}
