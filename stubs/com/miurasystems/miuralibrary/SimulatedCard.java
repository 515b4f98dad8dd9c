// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary;

import com.miurasystems.miuralibrary.tlv.BinaryUtil;
import com.miurasystems.miuralibrary.tlv.TLVObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.card.CardCrypto;


/**
 * The EMV chip card the simulated cardholder carries: a Visa test card number with its own card
 * key. It answers a first GENERATE AC with an ARQC over the transaction data and a second one with
 * a TC or an AAC, as the issuer's response code says.
 */
final class SimulatedCard {

    static final String PAN = "4761739001010119";
    /** YYMM */
    static final String EXPIRY = "3012";
    static final String SERVICE_CODE = "201";
    static final String AID = "A0000000031010";
    static final String LABEL = "VISA CREDIT";
    static final String ANSWER_TO_RESET = "3B6800000073C84013009000";
    /** Response codes (tag 8A, two ASCII characters) an issuer approves with. */
    private static final List<String> APPROVAL_CODES = Arrays.asList("00", "08", "10", "11");

    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] mCardKey = new byte[16];
    private int mAtc;
    private byte[] mTransactionData;

    SimulatedCard() {
        RANDOM.nextBytes(mCardKey);
    }

    static String maskedPanHex() {
        return PAN.substring(0, 6) + "FFFFFF" + PAN.substring(PAN.length() - 4);
    }

    /** Track 2 equivalent data (tag 57): PAN, separator D, expiry, service code, padded with F. */
    static byte[] track2Equivalent() {
        String t2 = PAN + "D" + EXPIRY + SERVICE_CODE + "0000000";
        if (t2.length() % 2 != 0) {
            t2 += "F";
        }
        return BinaryUtil.fromHex(t2);
    }

    /**
     * First GENERATE AC: the card always asks to go online. The data objects returned are what a
     * terminal sends for authorisation.
     */
    List<TLVObject> requestOnline(long amountInCents, int currencyCode, byte transactionType, String yymmdd, String hhmmss) {
        mAtc++;
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        List<TLVObject> data = new ArrayList<>();
        data.add(new TLVObject(0x9F02, bcd(amountInCents, 6)));
        data.add(new TLVObject(0x9F03, bcd(0, 6)));
        data.add(new TLVObject(0x9F1A, bcd(currencyCode, 2)));
        data.add(new TLVObject(0x95, new byte[5]));
        data.add(new TLVObject(0x5F2A, bcd(currencyCode, 2)));
        data.add(new TLVObject(0x9A, BinaryUtil.fromHex(yymmdd)));
        data.add(new TLVObject(0x9C, new byte[]{transactionType}));
        data.add(new TLVObject(0x9F37, un));
        data.add(new TLVObject(0x82, BinaryUtil.fromHex("3C00")));
        data.add(new TLVObject(0x9F36, new byte[]{(byte) (mAtc >> 8), (byte) mAtc}));
        mTransactionData = concat(data);
        List<TLVObject> out = new ArrayList<>(data);
        out.add(new TLVObject(0x9F26, cryptogram(mTransactionData, (byte) 0x80)));
        out.add(new TLVObject(0x9F27, new byte[]{(byte) 0x80}));
        out.add(new TLVObject(0x9F10, BinaryUtil.fromHex("06010A03A00000")));
        out.add(new TLVObject(0x9F21, BinaryUtil.fromHex(hhmmss)));
        out.add(new TLVObject(0x4F, BinaryUtil.fromHex(AID)));
        out.add(new TLVObject(0x84, BinaryUtil.fromHex(AID)));
        out.add(new TLVObject(0x50, LABEL.getBytes()));
        out.add(new TLVObject(0x5F24, BinaryUtil.fromHex(EXPIRY + "31")));
        out.add(new TLVObject(0x5F34, new byte[]{0x01}));
        out.add(new TLVObject(0x9F33, BinaryUtil.fromHex("E0F8C8")));
        out.add(new TLVObject(0x9F34, BinaryUtil.fromHex("1F0302")));
        out.add(new TLVObject(0x9F35, new byte[]{0x22}));
        return out;
    }

    boolean isAwaitingIssuerResponse() {
        return mTransactionData != null;
    }

    /**
     * Second GENERATE AC with the issuer's response: tag 8A, or the response code in the last two
     * bytes of the issuer authentication data (tag 91). An approval code gives a TC (9F27 = 40);
     * anything else, or no response at all, gives an AAC (9F27 = 00).
     */
    List<TLVObject> completeTransaction(List<TLVObject> issuerResponse) {
        byte[] arc = null;
        TLVObject tag8A = TLVObject.find(issuerResponse, 0x8A);
        TLVObject tag91 = TLVObject.find(issuerResponse, 0x91);
        if (tag8A != null && tag8A.getData().length == 2) {
            arc = tag8A.getData();
        } else if (tag91 != null && tag91.getData().length >= 10) {
            byte[] iad = tag91.getData();
            arc = Arrays.copyOfRange(iad, iad.length - 2, iad.length);
        }
        boolean approved = arc != null && APPROVAL_CODES.contains(new String(arc));
        byte cid = approved ? (byte) 0x40 : (byte) 0x00;
        List<TLVObject> out = new ArrayList<>();
        out.add(new TLVObject(0x9F27, new byte[]{cid}));
        out.add(new TLVObject(0x9F26, cryptogram(mTransactionData, cid)));
        out.add(new TLVObject(0x9F36, new byte[]{(byte) (mAtc >> 8), (byte) mAtc}));
        out.add(new TLVObject(0x8A, arc != null ? arc : "Z3".getBytes()));
        out.add(new TLVObject(0x95, new byte[5]));
        mTransactionData = null;
        return out;
    }

    /** The transaction ends without a second GENERATE AC (aborted). */
    void reset() {
        mTransactionData = null;
    }

    static boolean isApproval(List<TLVObject> completion) {
        TLVObject cid = TLVObject.find(completion, 0x9F27);
        return cid != null && cid.getData()[0] == 0x40;
    }

    /** Triple-DES CBC MAC (ISO 9797-1 method 2 padding) of the data and the cryptogram type. */
    private byte[] cryptogram(byte[] data, byte cid) {
        byte[] input = Arrays.copyOf(data, data.length + 1);
        input[data.length] = cid;
        return CardCrypto.tdesMac(mCardKey, input);
    }

    static byte[] bcd(long value, int bytes) {
        String digits = String.format("%0" + (bytes * 2) + "d", value);
        return BinaryUtil.fromHex(digits.substring(digits.length() - bytes * 2));
    }

    private static byte[] concat(List<TLVObject> objects) {
        int size = 0;
        for (TLVObject o : objects) {
            size += o.getData().length;
        }
        byte[] out = new byte[size];
        int pos = 0;
        for (TLVObject o : objects) {
            byte[] d = o.getData();
            System.arraycopy(d, 0, out, pos, d.length);
            pos += d.length;
        }
        return out;
    }
}
