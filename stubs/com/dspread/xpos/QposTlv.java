// Stand-in for the DSPREAD QPOS reader SDK (com.dspread.xpos; not served here): only what this app calls, backed by a simulated reader in memory.
package com.dspread.xpos;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** BER-TLV on hex strings, as the reader sends and takes them. */
final class QposTlv {

    private QposTlv() {
    }

    static String tlv(String tagHex, String valueHex) {
        int length = valueHex.length() / 2;
        String len;
        if (length < 0x80) {
            len = String.format("%02X", length);
        } else if (length <= 0xFF) {
            len = String.format("81%02X", length);
        } else {
            len = String.format("82%04X", length);
        }
        return tagHex + len + valueHex;
    }

    /**
     * Every primitive data object, by tag (upper-case hex), looking inside templates; a later
     * object with the same tag wins. Malformed input throws IllegalArgumentException.
     */
    static Map<String, String> parse(String hex) {
        Map<String, String> out = new LinkedHashMap<>();
        parseInto(hex == null ? "" : hex.replace(" ", "").toUpperCase(Locale.ROOT), out);
        return out;
    }

    private static void parseInto(String hex, Map<String, String> out) {
        if (hex.length() % 2 != 0 || !hex.matches("[0-9A-F]*")) {
            throw new IllegalArgumentException("Not a hex TLV string");
        }
        int pos = 0;
        while (pos < hex.length()) {
            int first = Integer.parseInt(hex.substring(pos, pos + 2), 16);
            if (first == 0x00 || first == 0xFF) {
                pos += 2;
                continue;
            }
            int tagStart = pos;
            pos += 2;
            if ((first & 0x1F) == 0x1F) {
                int b;
                do {
                    need(hex, pos + 2);
                    b = Integer.parseInt(hex.substring(pos, pos + 2), 16);
                    pos += 2;
                } while ((b & 0x80) != 0);
            }
            String tag = hex.substring(tagStart, pos);
            need(hex, pos + 2);
            int length = Integer.parseInt(hex.substring(pos, pos + 2), 16);
            pos += 2;
            if (length > 0x80) {
                int count = length & 0x7F;
                need(hex, pos + count * 2);
                length = Integer.parseInt(hex.substring(pos, pos + count * 2), 16);
                pos += count * 2;
            } else if (length == 0x80) {
                throw new IllegalArgumentException("Indefinite length");
            }
            need(hex, pos + length * 2);
            String value = hex.substring(pos, pos + length * 2);
            pos += length * 2;
            if ((first & 0x20) != 0) {
                parseInto(value, out);
            } else {
                out.put(tag, value);
            }
        }
    }

    private static void need(String hex, int end) {
        if (end > hex.length()) {
            throw new IllegalArgumentException("TLV runs past the end");
        }
    }

    static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*")) {
            throw new IllegalArgumentException("Not hex: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
