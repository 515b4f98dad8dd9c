/*
 * Serializes a SensitiveString as a bare string primitive. Encoding writes its value as-is, and
 * decoding wraps the read text back into a SensitiveString.
 */
package com.melvavik.ono.common.utils

import com.melvavik.ono.common.models.SensitiveString
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("EXPERIMENTAL_API_USAGE")
@OptIn(ExperimentalSerializationApi::class)
object SensitiveStringSerializer : KSerializer<SensitiveString> {
    /**
     * Declaring a STRING primitive makes formats such as JSON emit a plain string rather than a
     * nested object, so the wire form matches an ordinary String field.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("SensitiveString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: SensitiveString) {
        encoder.encodeString(value.value)
    }

    override fun deserialize(decoder: Decoder): SensitiveString {
        return SensitiveString(decoder.decodeString())
    }
}
