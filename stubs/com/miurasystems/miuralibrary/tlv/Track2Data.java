// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.tlv;

import com.miurasystems.miuralibrary.enums.ServiceCode;

/** Track 2 contents (plain or masked). */
public class Track2Data {

    private byte[] mRaw;
    private boolean mIsMasked;
    private String mPAN;
    private String mExpirationDate;
    private ServiceCode mServiceCode;

    public Track2Data() {
    }

    public byte[] getRaw() {
        return mRaw;
    }

    public void setRaw(byte[] raw) {
        mRaw = raw;
    }

    public boolean isMasked() {
        return mIsMasked;
    }

    public void setIsMasked(boolean isMasked) {
        mIsMasked = isMasked;
    }

    public String getPAN() {
        return mPAN;
    }

    public void setPAN(String pan) {
        mPAN = pan;
    }

    public String getExpirationDate() {
        return mExpirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        mExpirationDate = expirationDate;
    }

    public ServiceCode getServiceCode() {
        return mServiceCode;
    }

    public void setServiceCode(ServiceCode serviceCode) {
        mServiceCode = serviceCode;
    }
}
