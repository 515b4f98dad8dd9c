// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.events;

import com.miurasystems.miuralibrary.enums.DeviceStatus;

public class DeviceStatusChange {

    private final DeviceStatus mDeviceStatus;
    private final String mStatusText;

    public DeviceStatusChange(DeviceStatus deviceStatus, String statusText) {
        mDeviceStatus = deviceStatus;
        mStatusText = statusText;
    }

    public DeviceStatus getDeviceStatus() {
        return mDeviceStatus;
    }

    public String getStatusText() {
        return mStatusText;
    }

    @Override
    public String toString() {
        return "DeviceStatusChange: " + mDeviceStatus + " '" + mStatusText + "'";
    }
}
