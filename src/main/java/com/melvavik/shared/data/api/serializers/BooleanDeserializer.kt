/*
 * Gson deserializer for Boolean that takes a JSON boolean as it is and reads any other primitive
 * as an int, true only when it equals 1.
 */
package com.melvavik.shared.data.api.serializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive

import java.lang.reflect.Type

class BooleanDeserializer : JsonDeserializer<Boolean> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): Boolean {
        val primitive = (json as JsonPrimitive)
        // A numeric 0 or 2 gives false; a string such as "1" also passes through asInt and gives
        // true.
        return if (primitive.isBoolean) primitive.asBoolean else primitive.asInt == 1
    }
}
