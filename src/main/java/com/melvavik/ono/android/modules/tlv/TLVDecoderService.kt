/*
 * Finds one tag in a hex TLV string using the binaryfoo RootDecoder. Depending on the method, it
 * returns either the element's full decoded text or its value bytes as 8-character binary strings.
 */
package com.melvavik.ono.android.modules.tlv

import com.melvavik.ono.common.modules.tlv.TLVDecoderServiceProtocol
import io.github.binaryfoo.DecodedData
import io.github.binaryfoo.RootDecoder

class TLVDecoderService: TLVDecoderServiceProtocol() {
    private val TAG = "OnoSDK> TLVDecoderService>"
    override fun extractHexStringFromTLV(tlv: String, tag: String, asAscii: Boolean?): String? {
        val decodedData = RootDecoder().decode(tlv, "EMV", "constructed")
        val decodedDataFiltered = ArrayList<DecodedData>()
        for (decodeData in decodedData) {
            // Only the elements in the decoded list are compared, using exact equality with
            // hexString. The first match wins, and null means no match.
            if(decodeData.tag?.hexString == tag) {
                decodedDataFiltered += decodeData
            }
        }
        return decodedDataFiltered.firstOrNull()?.fullDecodedData
    }

    override fun extractBinaryStringListFromTLV(tlv: String, tag: String): List<String>? {
        val decodedData = RootDecoder().decode(tlv, "EMV", "constructed")
        val decodedDataFiltered = ArrayList<DecodedData>()
        for (decodeData in decodedData) {
            if(decodeData.tag?.hexString == tag) {
                decodedDataFiltered += decodeData
            }
        }
        return decodedDataFiltered.firstOrNull()?.tlv?.value?.map {
            // Each value byte becomes unsigned binary padded to 8 digits: byte 0x05 gives "101",
            // which becomes "00000101". toUByte turns 0xFF into 255 rather than -1.
            val value = it.toUByte().toString(2)
            value.padStart(8, '0')
        }
    }
}
