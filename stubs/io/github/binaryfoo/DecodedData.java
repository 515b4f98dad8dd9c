// Stand-in for binaryfoo emv-bertlv (EMV BER-TLV decoding; not served here): only what this app calls.
package io.github.binaryfoo;

import androidx.annotation.Nullable;

import io.github.binaryfoo.tlv.BerTlv;
import io.github.binaryfoo.tlv.Tag;

/** One decoded element: its tag, its value as upper-case hex, and the element itself. */
public final class DecodedData {
    private final BerTlv tlv;

    DecodedData(BerTlv tlv) {
        this.tlv = tlv;
    }

    @Nullable
    public Tag getTag() {
        return tlv.getTag();
    }

    /** The value as upper-case hex, e.g. "3030" for tag 8A holding the bytes 30 30. */
    public String getFullDecodedData() {
        return BerTlv.toHex(tlv.getValue());
    }

    @Nullable
    public BerTlv getTlv() {
        return tlv;
    }

    @Override
    public String toString() {
        return tlv.getTag().getHexString() + ": " + getFullDecodedData();
    }
}
