/*
 * Contract for reading one tag's value from a TLV string, as text or binary-string list.
 */
package com.melvavik.ono.common.modules.tlv

abstract class TLVDecoderServiceProtocol {

    abstract fun extractHexStringFromTLV(tlv: String, tag: String, asAscii: Boolean? = false): String?

    abstract fun extractBinaryStringListFromTLV(tlv: String, tag: String): List<String>?

}
