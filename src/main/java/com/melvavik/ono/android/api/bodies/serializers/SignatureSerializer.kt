/*
 * Emits a Signature as its serializedString, encoded by a fresh Gson and reparsed, so the output
 * is that value as a JSON string, or JsonNull when the signature is null.
 */
package com.melvavik.ono.android.api.bodies.serializers

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.melvavik.ono.common.modules.transaction.models.Signature
import java.lang.reflect.Type

internal class SignatureSerializer : JsonSerializer<Signature> {
    override fun serialize(signature: Signature?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonParser().parse(Gson().toJson(signature?.serializedString))
    }
}
