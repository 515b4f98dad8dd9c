/*
 * Turns Android Bluetooth adapter calls and system broadcasts into BluetoothActions passed to the
 * store's dispatch function. Two receivers are registered in init: one for adapter-level events
 * and one for device-level events. The public methods drive the adapter (enable, discovery,
 * bonding), and their results come back later as broadcasts to those receivers rather than as
 * return values. Every adapter call and receiver body except initState runs through
 * withBluetoothPermission. unpairingAddress is state shared between pairDevice and the bond-state
 * receiver: to re-pair a bonded device, its bond is removed first and the device is paired again
 * once the bond is gone.
 */
package com.melvavik.ono.android.bluetooth.service

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.melvavik.ono.common.bluetooth.enums.BluetoothBondState
import com.melvavik.ono.common.bluetooth.enums.BluetoothState
import com.melvavik.ono.common.bluetooth.models.BluetoothDevice
import com.melvavik.ono.common.bluetooth.service.BluetoothServiceProtocol
import com.melvavik.ono.common.bluetooth.store.BluetoothActions
import com.melvavik.ono.common.logging.Logger
import com.melvavik.ono.common.store.Action
import com.melvavik.ono.common.utils.Messages
import android.bluetooth.BluetoothDevice as AndroidBluetoothDevice

/**
 * Lint cannot see that permissions are checked at runtime inside withBluetoothPermission, so the
 * missing-permission warning is suppressed for the whole class.
 */
@SuppressLint("MissingPermission")
class BluetoothService(
    context: Context,
    dispatch: (Action) -> Unit,
) : BluetoothServiceProtocol(dispatch) {
    val TAG = "OnoSDK> BluetoothModule> Service>"
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is why every adapter
     * call below uses a safe call.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * The context is kept so that overridden methods, which receive no context parameter, can
     * still run the permission check.
     */
    private var context: Context = context
    /**
     * This holds the address whose bond pairDevice removed in order to re-pair it. It is cleared
     * when BOND_NONE arrives for that address or when removeBond throws, so it covers at most one
     * device at a time.
     */
    var unpairingAddress : String? = null

    // The BroadcastReceiver that listens for Bluetooth adapter changes
    private val bluetoothAdapterReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Only the discovery start/finish and state-change actions are mapped; any other action is
        // logged and dropped.
        override fun onReceive(context: Context, intent: Intent) {
            withBluetoothPermission(context) {
                val action = intent.action
                Logger.i(TAG, "Received adapter event $action")
                when (action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> dispatch(BluetoothActions.DiscoveryStarted())
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> dispatch(BluetoothActions.DiscoveryFinished())
                    // A missing EXTRA_STATE falls back to BluetoothAdapter.ERROR, which no branch
                    // matches, so it ends in the else branch as UNKNOWN.
                    BluetoothAdapter.ACTION_STATE_CHANGED -> {
                        // Determine bluetooth state
                        when (intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR,
                        )) {
                            BluetoothAdapter.STATE_ON -> dispatch(BluetoothActions.StateChanged(BluetoothState.STATE_ON))
                            BluetoothAdapter.STATE_TURNING_ON -> dispatch(BluetoothActions.StateChanged(BluetoothState.STATE_TURNING_ON))
                            BluetoothAdapter.STATE_OFF -> dispatch(BluetoothActions.StateChanged(BluetoothState.STATE_OFF))
                            BluetoothAdapter.STATE_TURNING_OFF -> dispatch(BluetoothActions.StateChanged(BluetoothState.STATE_TURNING_OFF))
                            else -> {
                                // The extra is read a second time here only to put the raw value
                                // in the log.
                                Logger.i(
                                    TAG,
                                    "Unrecognized bluetooth state received: ${
                                        intent.getIntExtra(
                                            BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR
                                        )
                                    }, ignoring")
                                dispatch(BluetoothActions.StateChanged(BluetoothState.UNKNOWN))
                            }
                        }
                    }
                }
            }
        }
    }

    // The BroadcastReceiver that listens for device events
    private val bluetoothDeviceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            withBluetoothPermission(context) {
                val action = intent.action
                Logger.i(TAG, "Received device event $action")

                // This maps a bond-state broadcast to an action. BOND_NONE means pairing failed
                // unless it is the bond that pairDevice removed on purpose. For example, with
                // pairDevice("AA") on a bonded device: removeBond leads to BOND_NONE for AA, the
                // address is cleared and pairDevice runs, then createBond leads to BOND_BONDING
                // (DeviceIsPairing) and later BOND_BONDED (DevicePaired).
                fun dispatchAction(androidDevice: AndroidBluetoothDevice) {
                    when (androidDevice.bondState) {
                        AndroidBluetoothDevice.BOND_NONE ->
                            if (androidDevice.address == unpairingAddress) {
                                // The address is cleared before re-pairing, so that if createBond
                                // later fails, the next BOND_NONE is reported as a failure instead
                                // of starting another pairing loop.
                                unpairingAddress = null
                                pairDevice(androidDevice.address)
                            } else {
                                dispatch(BluetoothActions.DevicePairingFailed(androidDevice.toOnoBluetoothDevice(),
                                    Messages.Error.DEVICE_NOT_PAIRED))
                            }
                        AndroidBluetoothDevice.BOND_BONDING -> dispatch(BluetoothActions.DeviceIsPairing(androidDevice.toOnoBluetoothDevice()))
                        AndroidBluetoothDevice.BOND_BONDED -> dispatch(BluetoothActions.DevicePaired(androidDevice.toOnoBluetoothDevice()))
                    }
                }

                // Other registered actions, such as ACL disconnect or pairing request, match no
                // branch here and are only logged.
                when (action) {
                    AndroidBluetoothDevice.ACTION_FOUND -> {
                        // A new device has been discovered while scanning
                        val device = intent
                            .getParcelableExtra<AndroidBluetoothDevice>(AndroidBluetoothDevice.EXTRA_DEVICE)
                        // A broadcast without an EXTRA_DEVICE parcel is skipped silently.
                        if (device != null) {
                            dispatch(BluetoothActions.DeviceDiscovered(device.toOnoBluetoothDevice()))
                        }
                    }
                    AndroidBluetoothDevice.ACTION_ACL_CONNECTED -> {
                        val device: AndroidBluetoothDevice? = intent.getParcelableExtra(
                            AndroidBluetoothDevice.EXTRA_DEVICE,
                        )
                        device?.let {
                            dispatch(
                                BluetoothActions.DeviceConnected(
                                    it.toOnoBluetoothDevice()
                                )
                            )
                        }
                    }
                    AndroidBluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                        val androidDevice: AndroidBluetoothDevice? = intent.getParcelableExtra(AndroidBluetoothDevice.EXTRA_DEVICE)
                        androidDevice?.let {
                            dispatchAction(androidDevice)
                        }
                    }

                }
            }
        }
    }


    /**
     * Bond states other than bonding or bonded, i.e. BOND_NONE, map to STATE_NOT_PAIRED.
     */
    private fun AndroidBluetoothDevice.toOnoBluetoothDevice(): BluetoothDevice {
        val bondState = when (this.bondState) {
            AndroidBluetoothDevice.BOND_BONDING -> BluetoothBondState.STATE_PAIRING
            AndroidBluetoothDevice.BOND_BONDED -> BluetoothBondState.STATE_PAIRED
            else -> BluetoothBondState.STATE_NOT_PAIRED
        }
        return BluetoothDevice(
            address = this.address,
            name = this.name,
            bondState = bondState
        )
    }

    /**
     * Each action gets its own registration of the same receiver on the given context. Broadcasts
     * start flowing as soon as the service is constructed.
     */
    init {
        context.registerReceiver(
            bluetoothDeviceReceiver,
            IntentFilter(AndroidBluetoothDevice.ACTION_ACL_CONNECTED),
        )
        context.registerReceiver(
            bluetoothDeviceReceiver,
            IntentFilter(AndroidBluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED),
        )
        context.registerReceiver(
            bluetoothDeviceReceiver,
            IntentFilter(AndroidBluetoothDevice.ACTION_ACL_DISCONNECTED),
        )
        context.registerReceiver(
            bluetoothDeviceReceiver,
            IntentFilter(AndroidBluetoothDevice.ACTION_FOUND),
        )
        context.registerReceiver(
            bluetoothDeviceReceiver,
            IntentFilter(AndroidBluetoothDevice.ACTION_BOND_STATE_CHANGED),
        )

        context.registerReceiver(
            bluetoothAdapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED),
        )
        context.registerReceiver(
            bluetoothAdapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED),
        )
        context.registerReceiver(
            bluetoothAdapterReceiver,
            IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED),
        )

        context.registerReceiver(
            bluetoothDeviceReceiver,
            IntentFilter(AndroidBluetoothDevice.ACTION_PAIRING_REQUEST)
        )
    }


    /**
     * The boolean result of enable is ignored; the real outcome reaches the store through
     * ACTION_STATE_CHANGED in the adapter receiver.
     */
    override fun enableBluetooth() {
        withBluetoothPermission(context) { bluetoothAdapter?.enable() }
    }

    /**
     * Discovery is asynchronous. The adapter receiver reports DiscoveryStarted and
     * DiscoveryFinished, and each found device arrives as ACTION_FOUND, which becomes
     * DeviceDiscovered.
     */
    override fun startSearching() {
        Logger.i(TAG, "startSearching")
        withBluetoothPermission(context) {
            bluetoothAdapter?.startDiscovery()
        }
    }

    override fun stopSearching() {
        withBluetoothPermission(context) {
            bluetoothAdapter?.cancelDiscovery()
        }
    }

    /**
     * Bonded devices are reported as DeviceDiscovered, the same action used for scan results, so
     * the store receives them in one stream. With no adapter the set is null and nothing is
     * dispatched.
     */
    override fun fetchPairedDevices() {
        withBluetoothPermission(context) {
            val pairedDevices: Set<AndroidBluetoothDevice>? = bluetoothAdapter?.bondedDevices
            pairedDevices?.forEach { device ->
                Logger.i(TAG, "Found bonded device: ${device.name}")
                dispatch(BluetoothActions.DeviceDiscovered(device.toOnoBluetoothDevice()))
            }
        }
    }

    /**
     * This is a one-off snapshot taken without the permission wrapper. No adapter, or a disabled
     * one, yields STATE_OFF; later changes arrive through the adapter receiver.
     */
    override fun initState() {
        dispatch(BluetoothActions.StateChanged((if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) BluetoothState.STATE_ON else BluetoothState.STATE_OFF)))
    }

    /**
     * The outcome is not returned. It arrives through ACTION_BOND_STATE_CHANGED and is mapped by
     * dispatchAction in the device receiver.
     */
    override fun pairDevice(address: String) {
        withBluetoothPermission(context) {
            Logger.i(TAG, "Pair device: $address")
            val device = bluetoothAdapter?.getRemoteDevice(address)
            if (device == null) {
                Logger.w(TAG, "pairDevice: NoOp because there's no device with address: $address")
            } else {
                Logger.i(TAG, "BluetoothDevice has bondState ${device.bondState}")
                // createBond is invoked by reflection. Any bond state other than BOND_NONE,
                // including BOND_BONDING, takes the unpair-then-pair path below.
                if (device.bondState == AndroidBluetoothDevice.BOND_NONE) {
                    val method = device.javaClass.getMethod("createBond")
                    method.invoke(device)
                } else {
                    // When the device is bond already unpair first then pair again,
                    // otherwise no pairing process
                    try {
                        // The action and unpairingAddress are set before removeBond is invoked, so
                        // the BOND_NONE broadcast it triggers finds the address already recorded.
                        dispatch(BluetoothActions.UnpairingDevice(address))
                        unpairingAddress = address
                        Logger.i(TAG, "Unpair Device($address) first")
                        val removeBondMethod = device.javaClass.getMethod("removeBond")
                        removeBondMethod.invoke(device)
                    } catch (e: Exception) {
                        Logger.e(
                            TAG, "Unable to unpair device: " +
                                    "${device.name}, $e\n stackTrace ${e.printStackTrace()}"
                        )
                        // Clearing the address here means that a later, unrelated BOND_NONE for
                        // this device is reported as a pairing failure rather than triggering a
                        // re-pair.
                        unpairingAddress = null
                        dispatch(BluetoothActions.DevicePairingFailed(device.toOnoBluetoothDevice(),
                            Messages.Error.DEVICE_NOT_PAIRED))
                    }
                }
            }
        }
    }

    /**
     * Both cancel methods are reached by reflection. If the first one throws, the second is
     * skipped; failures are only logged and no action is dispatched.
     */
    override fun cancelPairing(address: String) {
        withBluetoothPermission(context) {
            val device = bluetoothAdapter?.getRemoteDevice(address)

            if (device == null) {
                Logger.w(
                    TAG, "cancelPairing: NoOp because there's no device with address: $address"
                )
            } else {
                try {
                    Logger.i(TAG, "cancel pairing device:${device.name ?: address}")
                    val methodCancelPairingUser =
                        device.javaClass.getMethod("cancelPairingUserInput")
                    methodCancelPairingUser.invoke(device)

                    val methodCancelPairing = device.javaClass.getMethod("cancelBondProcess")
                    methodCancelPairing.invoke(device)
                } catch (e: Exception) {
                    Logger.e(TAG, "Unable to cancel pairing with device: ${device.name ?: address}, cause: ${e.localizedMessage}")
                }
            }
        }
    }

    /**
     * unpairingAddress is not set here, so the BOND_NONE that follows reaches dispatchAction's
     * else branch and is dispatched as DevicePairingFailed.
     */
    override fun unpairDevice(address: String) {
        withBluetoothPermission(context) {
            val device = bluetoothAdapter?.getRemoteDevice(address)
            if (device == null) {
                Logger.w(
                    TAG, "unpairDevice: NoOp because there's no device with address: $address"
                )
            } else {
                try {
                    Logger.i(TAG, "unpairing device: ${device.name ?: address}")
                    val removeBondMethod = device.javaClass.getMethod("removeBond")
                    removeBondMethod.invoke(device)
                } catch (e: Exception) {
                    Logger.e(TAG, "Unable to unpair device: ${device.name ?: address}, cause: ${e.localizedMessage}")
                }
            }
        }
    }

    override fun showPairingDialog() {
        TODO("showPairingDialog not supported on Android devices")
    }

    /**
     * On API 31 (S) and above, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. On older
     * versions the callback always runs.
     */
    fun withBluetoothPermission(context: Context, callback: () -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // If either permission is missing, the callback is skipped with no log and no
                // dispatched action, so the caller's request simply has no effect.
                callback()
            }
        } else {
            callback()
        }
    }

}
