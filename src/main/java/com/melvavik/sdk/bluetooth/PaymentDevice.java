/*
 * Wraps a Bluetooth payment device, or only an address when built without one. It derives the
 * serial, address and pairing state from the wrapped device, with fixed fallbacks when there is
 * none.
 */
package com.melvavik.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;

public class PaymentDevice {

	public BluetoothDevice bluetoothDevice;
	private String fakeAddress;

	public boolean wasRemoved = false;

	public PaymentDevice(BluetoothDevice bluetoothDevice) {

		this.bluetoothDevice = bluetoothDevice;
	}

	public PaymentDevice(String fakeAddress) {

		this.fakeAddress = fakeAddress;
	}

	public String getSerialNumber() {

		if (bluetoothDevice != null) {
			String name = bluetoothDevice.getName();
			// A null name or one shorter than six characters is reported as Unknown Serial.
			return (name != null && name.length() >= 6) ? name : "Unknown Serial";
		}
		return "Unknown Serial";
	}

	public String getAddress() {

		if (bluetoothDevice == null) {
			return this.fakeAddress;
		} else {
			return bluetoothDevice.getAddress();
		}
	}

	public Boolean isPaired() {

		// An address-only instance has no device, so it never counts as paired or pairing.
		return bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED;
	}

	public Boolean isPairing() {

		return bluetoothDevice != null && bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING;
	}

	public Boolean isAvailableForReader() {

		// wasRemoved is a public flag set from outside; a paired device marked removed is
		// unavailable.
		return isPaired() && !this.wasRemoved;
	}

}
