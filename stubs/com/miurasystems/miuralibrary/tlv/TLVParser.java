// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** BER-TLV decoding and encoding. */
public final class TLVParser {

    private TLVParser() {
    }

    /** Decodes a sequence of data objects; templates (constructed tags) are decoded into their parts. Malformed input throws IllegalArgumentException. */
    public static List<TLVObject> decode(byte[] data) {
        List<TLVObject> out = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            // 0x00 and 0xFF are padding between objects
            if (data[pos] == 0x00 || data[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int first = data[pos] & 0xFF;
            int tag = first;
            pos++;
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    if (pos >= data.length) {
                        throw new IllegalArgumentException("TLV tag runs past the end");
                    }
                    b = data[pos++] & 0xFF;
                    tag = (tag << 8) | b;
                } while ((b & 0x80) != 0);
            }
            if (pos >= data.length) {
                throw new IllegalArgumentException("TLV length missing for tag " + Integer.toHexString(tag));
            }
            int length = data[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                if (count > 3 || pos + count > data.length) {
                    throw new IllegalArgumentException("Bad TLV length for tag " + Integer.toHexString(tag));
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[pos++] & 0xFF);
                }
            } else if (length == 0x80) {
                throw new IllegalArgumentException("Indefinite TLV length for tag " + Integer.toHexString(tag));
            }
            if (pos + length > data.length) {
                throw new IllegalArgumentException("TLV value runs past the end for tag " + Integer.toHexString(tag));
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
            if ((first & 0x20) != 0) {
                out.add(new TLVObject(tag, decode(value)));
            } else {
                out.add(new TLVObject(tag, value));
            }
        }
        return out;
    }

    public static byte[] encode(List<TLVObject> objects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLVObject o : objects) {
            byte[] b = o.toBytes();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
