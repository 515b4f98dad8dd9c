// Stand-in for the DSPREAD QPOS reader SDK (com.dspread.xpos; not served here): only what this app calls, backed by a simulated reader in memory.
package com.dspread.xpos;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The EMV chip card the simulated cardholder carries: a Visa test card number with its own card
 * key. It answers a first GENERATE AC with an ARQC over the transaction data and a second one with
 * a TC or an AAC, as the issuer's response code says.
 */
final class SimulatedQposCard {

    static final String PAN = "4761739001010119";
    /** YYMM */
    static final String EXPIRY = "3012";
    static final String SERVICE_CODE = "201";
    static final String AID = "A0000000031010";
    static final String LABEL = "VISA CREDIT";
    static final String CARDHOLDER = "TEST/CARDHOLDER";
    /** Response codes (tag 8A, two ASCII characters) an issuer approves with. */
    private static final List<String> APPROVAL_CODES = Arrays.asList("00", "08", "10", "11");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] mCardKey = new byte[16];
    private int mAtc;
    private String mTransactionData;

    SimulatedQposCard() {
        RANDOM.nextBytes(mCardKey);
    }

    static String maskedPan() {
        return PAN.substring(0, 6) + "XXXXXX" + PAN.substring(PAN.length() - 4);
    }

    /** The masked PAN as the reader puts it in tag C4: BCD with F for the hidden digits. */
    static String maskedPanBcd() {
        return PAN.substring(0, 6) + "FFFFFF" + PAN.substring(PAN.length() - 4);
    }

    static String track2() {
        return PAN + "D" + EXPIRY + SERVICE_CODE + "0000000";
    }

    /** First GENERATE AC: the card always asks to go online; the data objects (hex TLV) a terminal sends for authorisation. */
    String requestOnline(long amountInCents, int currencyCode, String yymmdd, String hhmmss) {
        mAtc++;
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        String atc = String.format("%04X", mAtc & 0xFFFF);
        String data = QposTlv.tlv("9F02", bcd(amountInCents, 6))
                + QposTlv.tlv("9F03", bcd(0, 6))
                + QposTlv.tlv("9F1A", bcd(currencyCode, 2))
                + QposTlv.tlv("95", "0000000000")
                + QposTlv.tlv("5F2A", bcd(currencyCode, 2))
                + QposTlv.tlv("9A", yymmdd)
                + QposTlv.tlv("9C", "00")
                + QposTlv.tlv("9F37", QposTlv.toHex(un))
                + QposTlv.tlv("82", "3C00")
                + QposTlv.tlv("9F36", atc);
        mTransactionData = data;
        return data
                + QposTlv.tlv("9F26", cryptogram("80"))
                + QposTlv.tlv("9F27", "80")
                + QposTlv.tlv("9F10", "06010A03A00000")
                + QposTlv.tlv("9F21", hhmmss)
                + QposTlv.tlv("4F", AID)
                + QposTlv.tlv("9F06", AID)
                + QposTlv.tlv("9F12", QposTlv.toHex(LABEL.getBytes()))
                + QposTlv.tlv("5F20", QposTlv.toHex(CARDHOLDER.getBytes()))
                + QposTlv.tlv("5F24", EXPIRY + "31")
                + QposTlv.tlv("5F34", "01")
                + QposTlv.tlv("9F33", "E0F8C8")
                + QposTlv.tlv("9F34", "1F0302")
                + QposTlv.tlv("9F35", "22");
    }

    boolean isAwaitingIssuerResponse() {
        return mTransactionData != null;
    }

    /**
     * Second GENERATE AC with the issuer's response: tag 8A, or the response code in the last two
     * bytes of the issuer authentication data (tag 91). An approval code gives a TC (9F27 = 40);
     * anything else, or no readable response, gives an AAC (9F27 = 00). Returns the card's data
     * objects (hex TLV).
     */
    String completeTransaction(Map<String, String> issuerResponse) {
        String arc = null;
        String tag8A = issuerResponse.get("8A");
        String tag91 = issuerResponse.get("91");
        if (tag8A != null && tag8A.length() == 4) {
            arc = tag8A;
        } else if (tag91 != null && tag91.length() >= 20) {
            arc = tag91.substring(tag91.length() - 4);
        }
        boolean approved = arc != null && APPROVAL_CODES.contains(new String(QposTlv.fromHex(arc)));
        String cid = approved ? "40" : "00";
        String out = QposTlv.tlv("9F27", cid)
                + QposTlv.tlv("9F26", cryptogram(cid))
                + QposTlv.tlv("9F36", String.format("%04X", mAtc & 0xFFFF))
                + QposTlv.tlv("8A", arc != null ? arc : QposTlv.toHex("Z3".getBytes()))
                + QposTlv.tlv("95", "0000000000");
        mTransactionData = null;
        return out;
    }

    static boolean isApproval(String completion) {
        return "40".equals(QposTlv.parse(completion).get("9F27"));
    }

    void reset() {
        mTransactionData = null;
    }

    private String cryptogram(String cid) {
        return QposTlv.toHex(tdesMac(mCardKey, QposTlv.fromHex(mTransactionData + cid)));
    }

    static byte[] tdesMac(byte[] key16, byte[] data) {
        int padded = (data.length / 8 + 1) * 8;
        byte[] block = Arrays.copyOf(data, padded);
        block[data.length] = (byte) 0x80;
        byte[] out = tdes(key16, block, true, true);
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    /** Triple DES with a double-length key, ECB or CBC (zero IV), no padding. */
    static byte[] tdes(byte[] key16, byte[] data, boolean encrypt, boolean cbc) {
        try {
            byte[] key24 = new byte[24];
            System.arraycopy(key16, 0, key24, 0, 16);
            System.arraycopy(key16, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) {
                cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
            } else {
                cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key check value: the first three bytes of the key encrypting zeros, as 6 hex digits. */
    static String kcv(byte[] key16) {
        return QposTlv.toHex(tdes(key16, new byte[8], true, false)).substring(0, 6);
    }

    /** ISO 9564 format 0 PIN block: the PIN field XOR the 12 rightmost PAN digits before the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder(String.format("0%d%s", pin.length(), pin));
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] a = QposTlv.fromHex(pinField.toString());
        byte[] b = QposTlv.fromHex(panField);
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
        return out;
    }

    static String bcd(long value, int bytes) {
        String digits = String.format("%0" + (bytes * 2) + "d", value);
        return digits.substring(digits.length() - bytes * 2);
    }
}
