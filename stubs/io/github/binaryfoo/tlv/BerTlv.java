// Stand-in for binaryfoo emv-bertlv (EMV BER-TLV decoding; not served here): only what this app calls.
package io.github.binaryfoo.tlv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One tag-length-value element; a constructed one also has the elements its value holds. */
public final class BerTlv {
    private final Tag tag;
    private final byte[] value;
    private final List<BerTlv> children;

    public BerTlv(Tag tag, byte[] value, List<BerTlv> children) {
        this.tag = tag;
        this.value = value;
        this.children = Collections.unmodifiableList(children);
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value.clone();
    }

    public List<BerTlv> getChildren() {
        return children;
    }

    /**
     * Parses data as a run of BER-TLV elements. Parsing stops at the first element that runs past
     * the end of the data; the elements before it are returned.
     */
    public static List<BerTlv> parseList(byte[] data, int from, int to) {
        List<BerTlv> list = new ArrayList<>();
        int i = from;
        while (i < to) {
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < to && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= to) {
                break;
            }
            byte[] tagBytes = slice(data, tagStart, i);
            int length = data[i++] & 0xFF;
            if (length >= 0x80) {
                int count = length & 0x7F;
                if (count > 3 || i + count > to) {
                    break;
                }
                length = 0;
                for (int k = 0; k < count; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > to) {
                break;
            }
            Tag tag = new Tag(tagBytes);
            List<BerTlv> children = tag.isConstructed() ? parseList(data, i, i + length) : Collections.<BerTlv>emptyList();
            list.add(new BerTlv(tag, slice(data, i, i + length), children));
            i += length;
        }
        return list;
    }

    /** Upper-case hex of bytes. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return hex.toString();
    }

    private static byte[] slice(byte[] data, int from, int to) {
        byte[] part = new byte[to - from];
        System.arraycopy(data, from, part, 0, part.length);
        return part;
    }
}
