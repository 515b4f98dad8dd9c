// Stand-in for binaryfoo emv-bertlv (EMV BER-TLV decoding; not served here): only what this app calls.
package io.github.binaryfoo.tlv;

import java.util.Arrays;

/** A BER-TLV tag, e.g. 9F1C: one byte, or more when the low five bits of the first are all set. */
public final class Tag {
    private final byte[] bytes;

    public Tag(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    /** Upper-case hex of the tag's bytes, e.g. "9F1C". */
    public String getHexString() {
        return BerTlv.toHex(bytes);
    }

    /** Bit 6 of the first byte: the value is itself a list of TLVs. */
    public boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Tag && Arrays.equals(bytes, ((Tag) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return getHexString();
    }
}
