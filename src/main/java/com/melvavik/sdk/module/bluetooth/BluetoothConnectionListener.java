/*
 * Callbacks through which a Bluetooth session reports connection, disconnection and a failed
 * attempt.
 */
package com.melvavik.sdk.module.bluetooth;

public interface BluetoothConnectionListener {

	public void onConnected();

	public void onDisconnected();

	public void onConnectionAttemptFailed();

}
