// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** The three-digit service code of track 2 (may be null when the track had none). */
public class ServiceCode {

    private final String mServiceCode;

    public ServiceCode(String serviceCode) {
        mServiceCode = serviceCode;
    }

    public String getServiceCode() {
        return mServiceCode;
    }

    @Override
    public String toString() {
        return "ServiceCode: " + mServiceCode;
    }
}
