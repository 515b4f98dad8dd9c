// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.api.objects;

/** Software the reader runs, as it reports it on reset. */
public class SoftwareInfo {

    private final String mOsType;
    private final String mOsVersion;
    private final String mMpiType;
    private final String mMpiVersion;

    public SoftwareInfo(String osType, String osVersion, String mpiType, String mpiVersion) {
        mOsType = osType;
        mOsVersion = osVersion;
        mMpiType = mpiType;
        mMpiVersion = mpiVersion;
    }

    public String getOsType() {
        return mOsType;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getMpiType() {
        return mMpiType;
    }

    public String getMpiVersion() {
        return mMpiVersion;
    }
}
