// Stand-in for binaryfoo emv-bertlv (EMV BER-TLV decoding; not served here): only what this app calls.
package io.github.binaryfoo;

import io.github.binaryfoo.tlv.BerTlv;

import java.util.ArrayList;
import java.util.List;

/** Decodes hex data into its BER-TLV elements. */
public final class RootDecoder {

    /**
     * Decodes hex, a run of TLV elements (tagType "constructed": constructed elements are opened
     * too), into a flat list in the order the elements stand: each element, then the ones its value
     * holds. meta names the tag set (only "EMV" here). Data that is not hex decodes to nothing.
     */
    public List<DecodedData> decode(String hex, String meta, String tagType) {
        List<DecodedData> decoded = new ArrayList<>();
        byte[] data;
        try {
            data = fromHex(hex);
        } catch (IllegalArgumentException e) {
            return decoded;
        }
        add(BerTlv.parseList(data, 0, data.length), decoded);
        return decoded;
    }

    private static void add(List<BerTlv> tlvs, List<DecodedData> decoded) {
        for (BerTlv tlv : tlvs) {
            decoded.add(new DecodedData(tlv));
            add(tlv.getChildren(), decoded);
        }
    }

    private static byte[] fromHex(String hex) {
        String digits = hex.replace(" ", "");
        if (digits.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits");
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex: " + digits);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
