// Stand-in for the card side of the payments API (the switch): reads the EMV TLV and card data a
// charge carries, and derives what the switch would send back (ARPC, authorisation ids, key check
// values). Part of the API stand-in server, see ApiStandIn.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import stubs.card.CardCrypto;

final class CardData {

    private CardData() {
    }

    /** Parses BER-TLV hex into tag (upper-case hex) to value (hex); constructed tags are opened too. Bad input gives what parsed so far. */
    static Map<String, String> parseTlv(String hex) {
        Map<String, String> out = new LinkedHashMap<>();
        if (hex == null) {
            return out;
        }
        String clean = hex.replaceAll("\\s", "");
        if (clean.length() % 2 != 0 || !clean.matches("[0-9A-Fa-f]*")) {
            return out;
        }
        parseInto(hexToBytes(clean), 0, clean.length() / 2, out);
        return out;
    }

    private static void parseInto(byte[] data, int start, int end, Map<String, String> out) {
        int i = start;
        while (i < end) {
            int first = data[i] & 0xFF;
            if (first == 0x00 || first == 0xFF) { // padding
                i++;
                continue;
            }
            int tagStart = i++;
            if ((first & 0x1F) == 0x1F) {
                while (i < end && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= end) {
                return;
            }
            String tag = bytesToHex(data, tagStart, i - tagStart);
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                if (n > 3 || i + n > end) {
                    return;
                }
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + len > end) {
                return;
            }
            out.putIfAbsent(tag, bytesToHex(data, i, len));
            if ((first & 0x20) != 0) {
                parseInto(data, i, i + len, out);
            }
            i += len;
        }
    }

    static String maskPan(String pan) {
        if (pan == null || pan.isEmpty()) {
            return null;
        }
        if (pan.contains("*") || pan.toUpperCase(Locale.ROOT).contains("X") || pan.length() < 10) {
            return pan;
        }
        return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    /** PAN from tag 5A (BCD, F padded) or track 2 equivalent (57). */
    static String pan(Map<String, String> tlv) {
        String pan = tlv.get("5A");
        if (pan != null) {
            return pan.replaceAll("[Ff]+$", "");
        }
        String track2 = tlv.get("57");
        if (track2 != null) {
            int sep = track2.toUpperCase(Locale.ROOT).indexOf('D');
            return sep > 0 ? track2.substring(0, sep) : null;
        }
        return null;
    }

    /** Expiry as {YY, MM} from 5F24 (YYMMDD) or track 2 (after the separator, YYMM). */
    static String[] expiry(Map<String, String> tlv) {
        String exp = tlv.get("5F24");
        if (exp != null && exp.length() >= 4) {
            return new String[]{exp.substring(0, 2), exp.substring(2, 4)};
        }
        String track2 = tlv.get("57");
        if (track2 != null) {
            int sep = track2.toUpperCase(Locale.ROOT).indexOf('D');
            if (sep > 0 && track2.length() >= sep + 5) {
                return new String[]{track2.substring(sep + 1, sep + 3), track2.substring(sep + 3, sep + 5)};
            }
        }
        return null;
    }

    static String ascii(String hex) {
        if (hex == null) {
            return null;
        }
        return new String(hexToBytes(hex), StandardCharsets.ISO_8859_1).trim();
    }

    /** Scheme from the application id's RID, else from the PAN's leading digits. */
    static String scheme(String aid, String pan) {
        if (aid != null) {
            String rid = aid.toUpperCase(Locale.ROOT);
            if (rid.startsWith("A000000003")) return "visa";
            if (rid.startsWith("A000000004")) return "mastercard";
            if (rid.startsWith("A000000025")) return "amex";
            if (rid.startsWith("A000000065")) return "jcb";
            if (rid.startsWith("A000000152")) return "discover";
        }
        if (pan != null && !pan.isEmpty()) {
            if (pan.startsWith("4")) return "visa";
            if (pan.startsWith("5") || pan.startsWith("2")) return "mastercard";
            if (pan.startsWith("34") || pan.startsWith("37")) return "amex";
        }
        return null;
    }

    /**
     * Issuer response data for the card's second GENERATE AC: tag 91 (ARPC over the ARQC and the
     * response code, plus the response code) and tag 8A (the response code). No issuer keys here,
     * so the ARPC is a digest of the ARQC and the code.
     */
    static String issuerResponseData(String arqcHex, String isoResponseCode) {
        String arc = bytesToHex(isoResponseCode.getBytes(StandardCharsets.US_ASCII));
        byte[] digest = sha256(hexToBytes(arqcHex), hexToBytes(arc));
        String arpc = bytesToHex(digest, 0, 8);
        return "910A" + arpc + arc + "8A02" + arc;
    }

    /** A key check value: 3DES (double length key) over a zero block, first three bytes. */
    static String kcv(String keyHex) {
        return CardCrypto.kcv(hexToBytes(keyHex));
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hex digest of the given strings, joined; used to derive stable ids and keys. */
    static String derive(int hexChars, String... parts) {
        String joined = String.join("|", parts);
        String hex = bytesToHex(sha256(joined.getBytes(StandardCharsets.UTF_8)));
        while (hex.length() < hexChars) {
            hex = hex + bytesToHex(sha256(hex.getBytes(StandardCharsets.UTF_8)));
        }
        return hex.substring(0, hexChars);
    }

    static String md5(byte[] data) {
        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(data)).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    static String bytesToHex(byte[] data) {
        return bytesToHex(data, 0, data.length);
    }

    static String bytesToHex(byte[] data, int off, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
