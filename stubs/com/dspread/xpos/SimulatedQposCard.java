// Stand-in for the DSPREAD QPOS reader SDK (com.dspread.xpos; not served here): only what this app calls, backed by a simulated reader in memory.
package com.dspread.xpos;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.card.CardCrypto;


/**
 * The EMV chip card the simulated cardholder carries: a Visa test card number with its own card
 * key. It answers a first GENERATE AC with an ARQC over the transaction data and a second one with
 * a TC or an AAC, as the issuer's response code says. Tests may give it more applications and
 * another cardholder verification.
 */
public final class SimulatedQposCard {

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
    /** The card's applications, AID to label, in the order the reader lists them. */
    public static volatile Map<String, String> applications = Map.of(AID, LABEL);
    /** The method of the card's cardholder verification rule: 1F no CVM, 1E signature. */
    public static volatile int cvmCode = 0x1F;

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

    /**
     * First GENERATE AC in the application at this index: the card always asks to go online; the
     * data objects (hex TLV) a terminal sends for authorisation, with the CVM results (9F34) of its
     * rule (a signature's outcome is unknown to the card, no CVM's is success).
     */
    String requestOnline(int application, long amountInCents, int currencyCode, String yymmdd, String hhmmss) {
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
        Map.Entry<String, String> app = new ArrayList<>(applications.entrySet()).get(application);
        return data
                + QposTlv.tlv("9F26", cryptogram("80"))
                + QposTlv.tlv("9F27", "80")
                + QposTlv.tlv("9F10", "06010A03A00000")
                + QposTlv.tlv("9F21", hhmmss)
                + QposTlv.tlv("4F", app.getKey())
                + QposTlv.tlv("9F06", app.getKey())
                + QposTlv.tlv("9F12", QposTlv.toHex(app.getValue().getBytes()))
                + QposTlv.tlv("5F20", QposTlv.toHex(CARDHOLDER.getBytes()))
                + QposTlv.tlv("5F24", EXPIRY + "31")
                + QposTlv.tlv("5F34", "01")
                + QposTlv.tlv("9F33", "E0F8C8")
                + QposTlv.tlv("9F34", String.format("%02X03%s", cvmCode, cvmCode == 0x1E ? "00" : "02"))
                + QposTlv.tlv("9F35", "22");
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
        return QposTlv.toHex(CardCrypto.tdesMac(mCardKey, QposTlv.fromHex(mTransactionData + cid)));
    }

    static String bcd(long value, int bytes) {
        String digits = String.format("%0" + (bytes * 2) + "d", value);
        return digits.substring(digits.length() - bytes * 2);
    }
}
