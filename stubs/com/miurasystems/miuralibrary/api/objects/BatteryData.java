// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.api.objects;

public class BatteryData {

    public final ChargingStatus mChargingStatus;
    /** Percent, 0..100. */
    public final int mBatteryLevel;

    public BatteryData(ChargingStatus chargingStatus, int batteryLevel) {
        mChargingStatus = chargingStatus;
        mBatteryLevel = batteryLevel;
    }
}
