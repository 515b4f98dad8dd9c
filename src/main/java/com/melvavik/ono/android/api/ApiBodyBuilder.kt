/*
 * Builds the Gson used for API request and response bodies, with custom adapters for
 * SensitiveString, SensitiveMap and Signature. A new Gson is made on each call, so every caller
 * decides whether sensitive values are written revealed; BaseApiFactory asks for true.
 */
package com.melvavik.ono.android.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.melvavik.ono.android.api.bodies.deserializers.SensitiveMapDeserializer
import com.melvavik.ono.android.api.bodies.deserializers.SensitiveStringDeserializer
import com.melvavik.ono.android.api.bodies.serializers.SensitiveMapSerializer
import com.melvavik.ono.android.api.bodies.serializers.SensitiveStringSerializer
import com.melvavik.ono.android.api.bodies.serializers.SignatureSerializer
import com.melvavik.ono.common.models.SensitiveMap
import com.melvavik.ono.common.models.SensitiveString
import com.melvavik.ono.common.modules.transaction.models.Signature

object ApiBodyBuilder {


    /**
     * Two adapters are registered for each sensitive type, and only the serializer ones receive
     * revealSensitiveContent; SignatureSerializer takes no flag.
     */
    fun gson(revealSensitiveContent: Boolean): Gson = GsonBuilder()
        .registerTypeAdapter(SensitiveString::class.java, SensitiveStringDeserializer())
        .registerTypeAdapter(SensitiveString::class.java, SensitiveStringSerializer(revealSensitiveContent))
        .registerTypeAdapter(Signature::class.java, SignatureSerializer())
        .registerTypeAdapter(SensitiveMap::class.java, SensitiveMapDeserializer())
        .registerTypeAdapter(SensitiveMap::class.java, SensitiveMapSerializer(revealSensitiveContent))
        .create()


}
