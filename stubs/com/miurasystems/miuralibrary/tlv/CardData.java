// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.tlv;

/** Carried by CardStatusChanged events; every part may be null. */
public class CardData {

    private final byte[] mRaw;
    private final String mAnswerToReset;
    private final CardStatus mCardStatus;
    private final Track2Data mMaskedTrack2Data;
    private final String mSredData;
    private final String mSredKSN;
    private final String mPlainTrack1Data;
    private final Track2Data mPlainTrack2Data;

    public CardData(byte[] raw, String answerToReset, CardStatus cardStatus, Track2Data maskedTrack2Data,
                    String sredData, String sredKSN, String plainTrack1Data, Track2Data plainTrack2Data) {
        mRaw = raw;
        mAnswerToReset = answerToReset;
        mCardStatus = cardStatus;
        mMaskedTrack2Data = maskedTrack2Data;
        mSredData = sredData;
        mSredKSN = sredKSN;
        mPlainTrack1Data = plainTrack1Data;
        mPlainTrack2Data = plainTrack2Data;
    }

    public byte[] getRaw() {
        return mRaw;
    }

    public String getAnswerToReset() {
        return mAnswerToReset;
    }

    public CardStatus getCardStatus() {
        return mCardStatus;
    }

    public Track2Data getMaskedTrack2Data() {
        return mMaskedTrack2Data;
    }

    public String getSredData() {
        return mSredData;
    }

    public String getSredKSN() {
        return mSredKSN;
    }

    public String getPlainTrack1Data() {
        return mPlainTrack1Data;
    }

    public Track2Data getPlainTrack2Data() {
        return mPlainTrack2Data;
    }

    @Override
    public String toString() {
        return "CardData{" + mCardStatus + ", atr=" + mAnswerToReset + "}";
    }
}
