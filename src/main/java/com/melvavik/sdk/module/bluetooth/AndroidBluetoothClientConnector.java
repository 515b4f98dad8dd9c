package com.melvavik.sdk.module.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.miurasystems.miuraupdatelibrary.comms.Connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Links the Miura session to a paired reader over an RFCOMM (serial port profile) socket.
 */
public class AndroidBluetoothClientConnector extends Connector {

	/** Serial Port Profile UUID used for the RFCOMM connection */
	private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothDevice mDevice;
	private BluetoothSocket mSocket;

	public AndroidBluetoothClientConnector(BluetoothDevice device) {

		mDevice = device;
	}

	@Override
	public void connect() throws IOException {

		// A second connect keeps the open socket.
		if (isConnected()) {
			return;
		}
		disconnect();
		mSocket = mDevice.createRfcommSocketToServiceRecord(SERIAL_UUID);
		mSocket.connect();
	}

	@Override
	public void disconnect() throws IOException {

		if (mSocket != null) {
			mSocket.close();
		}
		mSocket = null;
	}

	@Override
	public boolean isConnected() {

		return mSocket != null && mSocket.isConnected();
	}

	@Override
	public InputStream getInputStream() throws IOException {

		if (mSocket == null) {
			throw new IOException("BluetoothSocket is closed");
		}
		return mSocket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {

		if (mSocket == null) {
			throw new IOException("BluetoothSocket is closed");
		}
		return mSocket.getOutputStream();
	}
}
