// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.api.objects;

public enum ChargingStatus {
    OnBattery((byte) 0x00),
    Charging((byte) 0x01),
    ChargingCompleted((byte) 0x02);

    private final byte mValue;

    ChargingStatus(byte value) {
        mValue = value;
    }

    public byte getValue() {
        return mValue;
    }
}
