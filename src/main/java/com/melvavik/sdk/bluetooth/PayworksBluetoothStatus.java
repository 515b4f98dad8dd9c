/*
 * Plain snapshot of Bluetooth state: whether Bluetooth is on, whether a paired payment device
 * exists, whether discovery is running, and a discovery timeout count.
 */
package com.melvavik.sdk.bluetooth;

public class PayworksBluetoothStatus {

	public boolean isBluetoothEnabled;
	public int discoveryTimeoutCount;
	public boolean hasPairedPaymentDevice;
	public boolean isDiscovering;

	/**
	 * The timeout count comes first in the arguments, unlike the field order.
	 */
	public PayworksBluetoothStatus(int discoveryTimeoutCount, boolean isBluetoothEnabled, boolean hasPairedPaymentDevice, boolean isDiscovering) {

		this.discoveryTimeoutCount = discoveryTimeoutCount;
		this.isBluetoothEnabled = isBluetoothEnabled;
		this.hasPairedPaymentDevice = hasPairedPaymentDevice;
		this.isDiscovering = isDiscovering;
	}
}
