// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.tlv;

/** What the reader knows about the card at the time of a card status event. */
public class CardStatus {

    private final boolean mCardPresent;
    private final boolean mEMVCompatible;
    private final boolean mMSRDataAvailable;
    private final boolean mTrack1DataAvailable;
    private final boolean mTrack2DataAvailable;
    private final boolean mTrack3DataAvailable;

    public CardStatus(boolean cardPresent, boolean emvCompatible, boolean msrDataAvailable,
                      boolean track1DataAvailable, boolean track2DataAvailable, boolean track3DataAvailable) {
        mCardPresent = cardPresent;
        mEMVCompatible = emvCompatible;
        mMSRDataAvailable = msrDataAvailable;
        mTrack1DataAvailable = track1DataAvailable;
        mTrack2DataAvailable = track2DataAvailable;
        mTrack3DataAvailable = track3DataAvailable;
    }

    public boolean isCardPresent() {
        return mCardPresent;
    }

    public boolean isEMVCompatible() {
        return mEMVCompatible;
    }

    public boolean isMSRDataAvailable() {
        return mMSRDataAvailable;
    }

    public boolean isTrack1DataAvailable() {
        return mTrack1DataAvailable;
    }

    public boolean isTrack2DataAvailable() {
        return mTrack2DataAvailable;
    }

    public boolean isTrack3DataAvailable() {
        return mTrack3DataAvailable;
    }

    @Override
    public String toString() {
        return "CardStatus{present=" + mCardPresent + ", emv=" + mEMVCompatible + ", msr=" + mMSRDataAvailable + "}";
    }
}
