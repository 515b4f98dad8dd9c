/*
 * Opens and closes a card reader session over Bluetooth through MiuraManager and reports the
 * outcome to a listener. openSession first closes any earlier session, then creates a fresh
 * MyHandler and starts a background task. That task registers the connect and disconnect event
 * handlers, finds the paired device by address and opens the library session. Library events and
 * failures become messages on the current handler, read through the volatile mHandler field.
 * closeSession cancels that handler so queued messages are dropped.
 */
package com.melvavik.sdk.module.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.miurasystems.miuraupdatelibrary.api.executor.MiuraManager;
import com.miurasystems.miuraupdatelibrary.events.ConnectionInfo;
import com.miurasystems.miuraupdatelibrary.events.MpiEventHandler;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothModule {

	private static String TAG = BluetoothModule.class.getSimpleName();

	private static BluetoothModule instance;

	/**
	 * Volatile because library event threads read it while openSession and closeSession replace
	 * it.
	 */
	private volatile MyHandler mHandler;

	private BluetoothModule() {

	}

	public static BluetoothModule getInstance() {

		if (null == instance) {
			instance = new BluetoothModule();
		}
		return instance;
	}

	public void openSession(String deviceAddress, BluetoothConnectionListener listener) {

		// Closing first cancels the previous handler and deregisters the old event handlers before
		// new ones are registered for this session.
		closeSession();

		Log.i(TAG, String.format("openSession() %s", deviceAddress));

		// A Handler built with no Looper argument binds to the calling thread's Looper. The caller
		// needs one, and listener callbacks run on that thread.
		mHandler = new MyHandler(listener);

		// The connector's constructor registers the event handlers here, before the background
		// work starts, so a Connected event raised during openSession is not missed.
		new BluetoothAsyncConnector(deviceAddress, mHandler).execute();
	}

	public void closeSession() {

		Log.i(TAG, "closeSession()");

		if (mHandler != null) {
			// Cancelling, not just dropping the reference, makes messages already queued on this
			// handler get ignored in handleMessage.
			mHandler.cancel();
			mHandler = null;
		}

		// Deregistering before the library session is closed keeps the disconnect caused by this
		// close from reaching the listener.
		MiuraManager.getInstance().getMpiEvents().Connected.deregister(mConnectEventHandler);
		MiuraManager.getInstance().getMpiEvents().Disconnected.deregister(mDisconnectEventHandler);

		try {
			MiuraManager.getInstance().closeSession();
		} catch (AssertionError assertionError) {
			// no session was open
		}
	}

	private final MpiEventHandler<ConnectionInfo> mConnectEventHandler = new MpiEventHandler<ConnectionInfo>() {
		@Override
		public void handle(final ConnectionInfo arg) {

			Log.d(TAG, "mConnectEventHandler");

			// Each handler removes itself after its first event, so it fires once per session; the
			// next connector registers it again.
			MiuraManager.getInstance().getMpiEvents().Connected.deregister(this);

			// A Connected event is only expected while a session is pending. After closeSession it
			// is dropped.
			final MyHandler handler = mHandler;
			if (handler == null) {
				return;
			}
			// Posting through the handler moves the listener call off the library's event thread
			// onto the handler's thread.
			handler.obtainMessage(MyHandler.BLUETOOTH_CONNECTED).sendToTarget();
		}
	};

	private final MpiEventHandler<ConnectionInfo> mDisconnectEventHandler = new MpiEventHandler<ConnectionInfo>() {
		@Override
		public void handle(ConnectionInfo arg) {

			Log.d(TAG, "mDisconnectEventHandler");

			MiuraManager.getInstance().getMpiEvents().Disconnected.deregister(this);

			// Reading the field once into a local avoids a null dereference if closeSession clears
			// it between the check and the send.
			final MyHandler handler = mHandler;
			if (handler == null) {
				return;
			}
			handler.obtainMessage(MyHandler.BLUETOOTH_DISCONNECTED).sendToTarget();
		}
	};

	private class BluetoothAsyncConnector extends AsyncTask<Void, Void, Void> {

		private final String mDeviceAddress;
		/**
		 * This handler belongs to the session that created the connector, so a failure from a
		 * superseded connector lands on a cancelled handler and is dropped.
		 */
		private final Handler mHandler;

		BluetoothAsyncConnector(String deviceAddress, Handler handler) {

			mDeviceAddress = deviceAddress;
			mHandler = handler;

			MiuraManager.getInstance().getMpiEvents().Connected.register(mConnectEventHandler);
			MiuraManager.getInstance().getMpiEvents().Disconnected.register(mDisconnectEventHandler);
		}

		@Override
		protected Void doInBackground(Void... params) {

			BluetoothDevice bluetoothDevice = null;
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Only bonded devices are searched; an address that is not paired ends in
			// CONNECTION_FAILED without any connection attempt.
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			for (BluetoothDevice device : pairedDevices) {
				if (device.getAddress().equals(mDeviceAddress)) {
					bluetoothDevice = device;
					break;
				}
			}
			if (bluetoothDevice == null) {
				mHandler.obtainMessage(MyHandler.BLUETOOTH_CONNECTION_FAILED).sendToTarget();
				return null;
			}

			final AndroidBluetoothClientConnector connector = new AndroidBluetoothClientConnector(bluetoothDevice);
			MiuraManager.getInstance().setConnector(connector);

			Log.i(TAG, String.format("calling openSession for '%s'", bluetoothDevice));
			try {
				// Success sends nothing here; BLUETOOTH_CONNECTED comes from the library's
				// Connected event.
				MiuraManager.getInstance().openSession();
			} catch (IOException e) {
				Log.i(TAG, String.format("Failed to openSession for '%s': %s", bluetoothDevice, e.toString()));
				mHandler.obtainMessage(MyHandler.BLUETOOTH_CONNECTION_FAILED).sendToTarget();
			}

			return null;
		}
	}

	private static class MyHandler extends Handler {

		/**
		 * Message codes for msg.what; any other value is ignored by handleMessage.
		 */
		static final int BLUETOOTH_CONNECTED = 0;
		static final int BLUETOOTH_CONNECTION_FAILED = 1;
		static final int BLUETOOTH_DISCONNECTED = 2;

		private final BluetoothConnectionListener mListener;
		/**
		 * Set from the thread calling closeSession and read on the handler thread, hence atomic.
		 */
		private final AtomicBoolean mCancelled;

		MyHandler(BluetoothConnectionListener listener) {

			mListener = listener;
			mCancelled = new AtomicBoolean(false);
		}

		@Override
		public void handleMessage(final Message msg) {

			Log.d(TAG + "> MyHandler", String.format("handleMessage: msg.what:%d", msg.what));

			// Once cancelled, every message, including ones queued before cancel, is discarded.
			if (mCancelled.get()) {
				return;
			}

			switch (msg.what) {
				case BLUETOOTH_CONNECTED:
					mListener.onConnected();
					break;
				case BLUETOOTH_CONNECTION_FAILED:
					mListener.onConnectionAttemptFailed();
					break;
				case BLUETOOTH_DISCONNECTED:
					mListener.onDisconnected();
					break;
			}
		}

		private void cancel() {

			mCancelled.set(true);
		}
	}
}
