/*
 * Tracks payment card readers among Bluetooth devices and drives their pairing through one
 * app-wide instance created by init. A single BroadcastReceiver feeds adapter and device
 * broadcasts into updateFoundDevice, which keeps the foundDevices map keyed by address and posts
 * each changed PaymentDevice on an Otto bus for subscribers. Pairing is a chain across calls and
 * broadcasts: pairBluetoothReader queues a reader, and cancelBluetoothDiscovery either pairs it at
 * once or leaves it for the discovery-finished broadcast. A reader that is already bonded is first
 * unbonded, then bonded again when the bond-state broadcast reports the removal. The pairing
 * fields shared between these steps tie the chain together, and most public calls do nothing
 * without the Bluetooth connect permission.
 */
package com.melvavik.sdk.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.melvavik.ono.android.enums.TrackingEventNames;
import com.melvavik.ono.common.OnoSDK;
import com.melvavik.ono.common.logging.Logger;
import com.melvavik.sdk.payments.SegmentEvent;
import com.melvavik.sdk.payments.Utils;
import com.melvavik.sdk.payments.YocoPaymentSDK;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Singleton: getInstance throws until init has run, and all state lives on the one instance, so
 * broadcast handlers and callers see the same map and flags.
 */
@Deprecated
public class BluetoothUtils {

    /**
     * Reader waiting to be paired once discovery stops. doPairPaymentDevice clears it first, so
     * the discovery-finished broadcast and cancelBluetoothDiscovery do not both pair the same
     * queued reader.
     */
    private PaymentDevice pairNextPaymentDevice;
    /**
     * Reported in the status object; this class only ever resets it to zero, when discovery is
     * cancelled.
     */
    private int discoveryTimeoutCount = 0;
    private Boolean shouldContinueDiscovering = false;
    /**
     * Last flag passed to pairBluetoothReader, kept so the deferred pairing steps that broadcasts
     * run later use the same choice.
     */
    private boolean unpairOtherDevices = false;
    /**
     * Set when a newly bonded reader is seen or a bond completes; the bond-removed handler
     * recomputes it from foundDevices.
     */
    private boolean hasPairedPaymentDevice = false;
    /**
     * Set by the host. A pairing request for another address counts as a half-paired reader only
     * while this is true; otherwise it is treated as coming from system settings.
     */
    private boolean appIsInForeground = false;
    /**
     * Address of the pairing in progress, or null when there is none. It is cleared when
     * createBond fails, when a bond completes, and when the bond drops back to none.
     */
    private String pairingToAddress = null;
    /**
     * Reader being unbonded as the first half of a re-pair. When its bond-state broadcast shows it
     * unpaired, pairing starts again; a pairing-request broadcast clears it.
     */
    private PaymentDevice unpairingDevice;
    private BluetoothAdapter bluetoothAdapter;
    public static final String TAG = "YocoPaymentSDK> BluetoothUtils>";
    private static BluetoothUtils INSTANCE;
    protected Context _context;

    /**
     * ThreadEnforcer.ANY lets posts come from broadcast callbacks or any caller thread.
     * Subscribers receive PaymentDevice and PayworksBluetoothStatus objects.
     */
    private Bus bus = new Bus(ThreadEnforcer.ANY, "YocoPaymentSDK> BluetoothUtils>");

    public static BluetoothUtils getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("BluetoothUtils needs to be initialised before use.");
        }
        return INSTANCE;
    }

    /**
     * A second call is ignored, so the first context wins. The application context is kept so the
     * receiver registration is not tied to one activity's lifetime.
     */
    public static void init(Context context) {
        if (INSTANCE != null) return;
        INSTANCE = new BluetoothUtils(context.getApplicationContext());
        Logger.INSTANCE.d(TAG, "What thread am I on -> " + Thread.currentThread().getName());
    }



    /**
     * Every reader seen so far, keyed by Bluetooth hardware address. Entries are added or replaced
     * but never removed by this class, so unbonded readers remain, with wasRemoved marking them.
     */
    private Map<String, PaymentDevice> foundDevices = new HashMap<>();


    /**
     * Copies the adapter's bonded list into foundDevices. Each bonded device that passes
     * isPaymentDevice is refreshed or added through updateFoundDevice, which also posts it on the
     * bus. Only an address new to the map sets hasPairedPaymentDevice; nothing here clears it.
     */
    private void refreshPairedList() {
        if (!hasBluetoothPermission(_context)) return;

        Logger.INSTANCE.i(TAG, "Refreshing paired device list");
        if (bluetoothAdapter != null) {

            // Snapshot of known addresses taken before the scan. Its difference with
            // newFoundDevices below gives the readers that were known but are no longer bonded.
            Set<String> oldFoundDevices = new HashSet<>(foundDevices.keySet());
            Set<String> newFoundDevices = new HashSet<>();

            for (BluetoothDevice device: bluetoothAdapter.getBondedDevices()) {
                if (this.isPaymentDevice(device)) {
                    newFoundDevices.add(device.getAddress());
                    if (foundDevices.containsKey(device.getAddress())) {
                        Logger.INSTANCE.i(TAG, "Updating existing paired reader: " + device.getAddress());
                        this.updateFoundDevice(device);
                    } else {
                        this.hasPairedPaymentDevice = true;
                        PaymentDevice paymentDevice = this.updateFoundDevice(device);
                        Logger.INSTANCE.i(TAG, "Found new paired reader: " + paymentDevice.getSerialNumber());
                    }
                }
            }

            oldFoundDevices.removeAll(newFoundDevices);

            // readers that are no longer bonded are left in the found list
            for (String oldAddress: oldFoundDevices) {
            }
        } else {
            Logger.INSTANCE.e(TAG, "Device has no bluetooth adapter");
        }
    }

    public void setAppIsInForeground(boolean isInForeground) {
        this.appIsInForeground = isInForeground;
    }

    public boolean getAppIsInForeground() {
        return this.appIsInForeground;
    }

    /**
     * Order matters. _context must be set before refreshPairedList, because its permission check
     * reads it, and the adapter must be fetched before the scan or the scan would log a missing
     * adapter.
     */
    private BluetoothUtils(Context context) {

        registerReceiver(context);
        this._context = context;
        Logger.INSTANCE.d(TAG, "BluetoothUtils context instantiated");
        Logger.INSTANCE.d(TAG, "What thread am I on -> " + Thread.currentThread().getName());
        // Null on hardware without Bluetooth; the methods that use it check for null and log
        // instead of failing.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.refreshPairedList();
    }

    /**
     * One receiver instance is registered once per action, so onReceive handles all eight actions
     * and branches on the action string.
     */
    private void registerReceiver(Context context) {
        IntentFilter connectedIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        IntentFilter disconnectingIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        IntentFilter disconnectedIntentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        IntentFilter foundIntentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        IntentFilter bondStateChangedIntentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        IntentFilter discoveryFinishedIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        IntentFilter pairingRequestIntentFilter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);

        context.registerReceiver(bluetoothReceiver, pairingRequestIntentFilter);
        IntentFilter bluetoothStateChangedFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        context.registerReceiver(bluetoothReceiver, connectedIntentFilter);
        context.registerReceiver(bluetoothReceiver, disconnectingIntentFilter);
        context.registerReceiver(bluetoothReceiver, disconnectedIntentFilter);

        context.registerReceiver(bluetoothReceiver, foundIntentFilter);
        context.registerReceiver(bluetoothReceiver, bondStateChangedIntentFilter);
        context.registerReceiver(bluetoothReceiver, discoveryFinishedIntentFilter);

        context.registerReceiver(bluetoothReceiver, bluetoothStateChangedFilter);
    }

    /**
     * Asks the adapter to turn on only if it is off. The result arrives later as a STATE_CHANGED
     * broadcast, whose ON branch refreshes the paired list and posts the state.
     */
    public void enableBluetooth() {
        if (!hasBluetoothPermission(_context)) return;

        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Logger.INSTANCE.i(TAG, "Enabling bluetooth");
                bluetoothAdapter.enable();
            }
        } else {
            Logger.INSTANCE.e(TAG, "enableBluetooth: Device does not have a bluetoothAdapter");
        }
    }

    public boolean isBluetoothEnabled() {
        boolean isBluetoothEnabled = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
        Logger.INSTANCE.d(TAG, "Bluetooth status is: "+String.valueOf(isBluetoothEnabled));
        return isBluetoothEnabled;
    }

    /**
     * Has two outcomes once an adapter exists. If discovery is running, the SDK is told to stop
     * searching, and a queued reader stays in pairNextPaymentDevice for the discovery-finished
     * broadcast to pair. If discovery is not running, a queued reader is paired now; with nothing
     * queued, only an error is logged.
     */
    public void cancelBluetoothDiscovery() {
        if (!hasBluetoothPermission(_context)) return;

        if (bluetoothAdapter != null) {
            //when this is called, stop searching or continuing
            shouldContinueDiscovering = false;
            discoveryTimeoutCount = 0;
            if (bluetoothAdapter.isDiscovering()) {
                Logger.INSTANCE.i(TAG, "Cancelling bluetooth discovery");
                OnoSDK.INSTANCE.stopSearchingForTerminals();
            } else {
                if (this.pairNextPaymentDevice != null) {
                    this.doPairPaymentDevice(this.pairNextPaymentDevice, this.unpairOtherDevices);
                } else {
                    Logger.INSTANCE.e(TAG, "Tried to cancel discovery but wasn't started");
                }
            }

        } else {
            Logger.INSTANCE.e(TAG, "cancelBluetoothDiscovery: Device does not have a bluetoothAdapter");
        }
    }


    // For getting notified when devices are found
    public Bus getBus() {
        return this.bus;
    }

    /**
     * Builds log text only. It returns the same placeholder for a null device and for a missing
     * permission, because reading the name and class needs that permission.
     */
    private String deviceInfo (BluetoothDevice device) {
        if (device == null) { return "Null device"; }

        if(!hasBluetoothPermission(_context)) { return "Null device"; }

        return String.format(
                "Bluetooth device: %s, %s, %s, %d",
                device.getAddress(),
                device.getBluetoothClass(),
                device.getName(),
                device.getBondState()
        );
    }

    /**
     * Classifies a device as a reader. The name check comes before the Bluetooth class check, so
     * an unnamed device is rejected even if its class matches. Otherwise, a class match, any of
     * three listed name words, or the short-name rule accepts it.
     */
    private boolean isPaymentDevice(BluetoothDevice device) {
        if (!hasBluetoothPermission(_context)) { return false; }

        Logger.INSTANCE.d(TAG, "Checking payment device");
        BluetoothClass bluetoothClass = device.getBluetoothClass();
        // not all bluetooth devices have names
        if (device.getName() == null) return false;
        final String name = device.getName().toLowerCase();

        if (bluetoothClass.hashCode() == 80518) {
            return true;
        } else {
            if ( name.contains("payworks") ||
                    name.contains("miura") ||
                    name.contains("verifone")) {
                return true;
            } else { // otherwise accept short "yoco" names that don't contain "go"

                // The match is case-insensitive because the name was lowercased. A 10-character
                // name with the word and no "go" passes. A name of 14 or more characters fails,
                // and any name containing "go" fails whatever its length.
                return (name.contains("yoco") && (name.length() < 14) && !(name.contains("go")));
            }
        }
    }

    /**
     * Returns the map entry for the device's address after storing the newer BluetoothDevice in it
     * and posting it. An unknown device is added and posted only if it passes isPaymentDevice, so
     * other devices get null back.
     */
    private PaymentDevice updateFoundDevice(BluetoothDevice bluetoothDevice) {
        PaymentDevice foundDevice = foundDevices.get(bluetoothDevice.getAddress());
        if (foundDevice != null) {
            Logger.INSTANCE.d(TAG, "Updated device: '" + foundDevice.getSerialNumber() + "', " +
                            "hasReader: " + false + ", " +
                            "isPaired: " + foundDevice.isPaired() + " " +
                            "isAvailableForReader: " + foundDevice.isAvailableForReader());
            // The broadcast carries the current BluetoothDevice object, and the receiver reads its
            // bond state right after this, so the stored object is replaced before posting.
            foundDevice.bluetoothDevice = bluetoothDevice;
            bus.post(foundDevice);
        } else if (isPaymentDevice(bluetoothDevice)) {
            foundDevice = new PaymentDevice(bluetoothDevice);
            foundDevices.put(bluetoothDevice.getAddress(), foundDevice);
            Logger.INSTANCE.i(TAG, "Found new payment device: '" + foundDevice.getSerialNumber() + "'");
            bus.post(foundDevice);
        }
        return foundDevice;
    }

    /**
     * Starts bonding by calling createBond through reflection. Any exception, from the lookup or
     * from the call, gives false. The boolean that createBond returns is not read, so true only
     * means the call went through without throwing.
     */
    private boolean pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
            return true;
        } catch (Exception e) {
            Logger.INSTANCE.i(TAG, "Failed requesting pair" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts pairing the given reader and records its address in pairingToAddress. A reader that
     * is already paired is unbonded first and remembered in unpairingDevice; the bond-state
     * receiver calls back here when the removal lands, and that second pass bonds it. With
     * unpairOtherDevices set, every other bonded reader is unbonded after a successful request.
     */
    private void doPairPaymentDevice(PaymentDevice device, boolean unpairOtherDevices) {

        if (!hasBluetoothPermission(_context)) return;

        // Clearing the queue first means the discovery-finished handler will not start this
        // pairing a second time.
        this.pairNextPaymentDevice = null;


        if (bluetoothAdapter != null) {

            BluetoothDevice bluetoothDevice = device.bluetoothDevice;

            this.pairingToAddress = bluetoothDevice.getAddress();
            Logger.INSTANCE.i(TAG, "Trying to pair to bluetooth device: " +
                    bluetoothDevice.getName() + " at " +
                    bluetoothDevice.getAddress());

            if (device.isPaired()) {
                Logger.INSTANCE.i(TAG, "Already paired to device, unpairing first");
                this.unpairingDevice = device;
                unpairDevice(device.bluetoothDevice);
            } else {
                boolean pairDeviceReturned = pairDevice(bluetoothDevice);
                Logger.INSTANCE.i(TAG, "Pair device returned: " + pairDeviceReturned);

                if (pairDeviceReturned) {

                    Logger.INSTANCE.i(TAG, "unpairOtherDevices: " + unpairOtherDevices);
                    if (unpairOtherDevices) {

                        Logger.INSTANCE.i(TAG, "bluetoothAdapter.getBondedDevices(): " + bluetoothAdapter.getBondedDevices());
                        // unpair all other payment devices
                        for (BluetoothDevice other : bluetoothAdapter.getBondedDevices()) {
                            Logger.INSTANCE.d(TAG, "Should we unpair device: " + deviceInfo(other));
                            // The address comparison keeps the reader being paired, and
                            // isPaymentDevice leaves bonded devices that are not readers alone.
                            if (isPaymentDevice(other) && !other.getAddress().equals(bluetoothDevice.getAddress())) {
                                Logger.INSTANCE.i(TAG, "Unpairing device: " + deviceInfo(other));
                                unpairDevice(other);
                            }
                        }
                    }
                } else {
                    HashMap<String, String> properties = new HashMap<>();
                    // A failed request sends the pairing-failed tracking event with empty
                    // properties. It also clears pairingToAddress so later bond broadcasts are not
                    // matched against it.
                    YocoPaymentSDK.getInstance().getDefaultBus().post(new SegmentEvent(TrackingEventNames.INSTANCE.getBT_PAIRING_FAILED(), properties));
                    this.pairingToAddress = null;
                    Logger.INSTANCE.e(TAG, "Failed to pair with a device");
                }
            }


        } else {
            Logger.INSTANCE.e(TAG, "doPairPaymentDevice: Device does not have a bluetoothAdapter");
        }
    }

    /**
     * Entry point for pairing. Only readers already in foundDevices can be paired, since the
     * PaymentDevice comes from the map. An unknown address is logged and nothing else happens,
     * though the unpairOtherDevices flag is still stored.
     */
    public void pairBluetoothReader(String address, boolean unpairOtherDevices) {


        Logger.INSTANCE.i(TAG, "Request to pair bluetooth device at address: "+address + ", unpairOtherDevices: " + unpairOtherDevices);

        this.unpairOtherDevices = unpairOtherDevices;

        PaymentDevice device = foundDevices.get(address);
        if (device != null) {
            // queue the device; cancelling discovery pairs it directly or once discovery has finished
            this.pairNextPaymentDevice = device;
            cancelBluetoothDiscovery();
        } else {
            Logger.INSTANCE.e(TAG, "No reader found at address: "+ address);
        }
    }

    /**
     * Aborts a bond in progress through two reflective calls, then removes any bond. An unknown
     * address or a missing permission makes it do nothing.
     */
    public void cancelPairing(String address) {


        if (!hasBluetoothPermission(_context)) return;

        PaymentDevice device = foundDevices.get(address);


        if (device != null) {
            BluetoothDevice bluetoothDevice = device.bluetoothDevice;

            try {
                Logger.INSTANCE.i(TAG, "Cancelling bond process with device: " + bluetoothDevice.getName());
                // The two calls run in order and share one try: if the first throws, the second
                // is skipped. removeBond runs after them either way.
                Method pairMethod = bluetoothDevice.getClass().getMethod("cancelBondProcess", (Class[]) null);
                pairMethod.invoke(bluetoothDevice, (Object[]) null);
                pairMethod = bluetoothDevice.getClass().getMethod("cancelPairingUserInput", (Class[]) null);
                pairMethod.invoke(bluetoothDevice, (Object[]) null);
            } catch (Exception e) {
                Logger.INSTANCE.i(TAG, "Unable to cancel bond process with device: " + bluetoothDevice.getName());
                e.printStackTrace();
            }
            unpairDevice(bluetoothDevice);
        }
    }

    /**
     * Removes the bond by calling removeBond through reflection, and returns false without the
     * permission or on any exception. The outcome arrives later as a bond-state broadcast, not
     * here.
     */
    public boolean unpairDevice(BluetoothDevice device) {

        if (!hasBluetoothPermission(_context)) return false;

        try {
            Logger.INSTANCE.i(TAG, "Unpair device");
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            return true;
        } catch (Exception e) {
            Logger.INSTANCE.i(TAG, "Unable to unpair device: " + device.getName());
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Returns nothing, but pushes the current status and then every known reader onto the bus, so
     * subscribers can rebuild their whole view from these posts.
     */
    public void getBluetoothState() {
        postBluetoothStatus();
        for (PaymentDevice device: foundDevices.values()) {
            bus.post(device);
        }
    }

    /**
     * Builds a snapshot for subscribers. It returns null without the permission, and isDiscovering
     * is false when there is no adapter.
     */
    public PayworksBluetoothStatus getBluetoothStatus() {
        if (!hasBluetoothPermission(_context)) { return null; }

        boolean isDiscovering = bluetoothAdapter != null && bluetoothAdapter.isDiscovering();
        return new PayworksBluetoothStatus(
                discoveryTimeoutCount,
                isBluetoothEnabled(),
                hasPairedPaymentDevice,
                isDiscovering
        );
    }

    /**
     * Counts only readers in foundDevices, so a bonded device never classified as a reader is not
     * included.
     */
    public int getPairedPaymentDevicesCount() {
        int pairedDeviceCount = 0;
        for (PaymentDevice device: foundDevices.values()) {
            if (device.isPaired()) {
                pairedDeviceCount += 1;
            }
        }
        return pairedDeviceCount;
    }

    public int getFoundDevicesCount() {
        return foundDevices.size();
    }

    /**
     * The permission check comes first, so getBluetoothStatus does not return null here.
     */
    private void postBluetoothStatus() {
        if (!hasBluetoothPermission(_context)) { return; }
        final PayworksBluetoothStatus status = this.getBluetoothStatus();
            bus.post(status);
    }

    /**
     * Picks the first paired reader that reports itself available and whose address is not in
     * triedDevices, or null if there is none. HashMap iteration order is unspecified, so with
     * several candidates the choice does not follow the order readers were found.
     */
    public PaymentDevice getNextAvailablePaymentDevice(HashSet<String> triedDevices) {

        PaymentDevice currentDevice = null;
        for(PaymentDevice device : foundDevices.values()){
            if (device.isPaired()) {
                Logger.INSTANCE.d(TAG, "Check device available " + device.getAddress() + ":" + device.getSerialNumber() + "; isAvailableForReader=" + device.isAvailableForReader() + "; AlreadyTried=" + triedDevices.contains(device.getAddress()));
            } else {
                continue;
            }
            if (device.isAvailableForReader() && !triedDevices.contains(device.getAddress())) {
                currentDevice = device;
                break;
            }
        }
        return currentDevice;
    }

    /**
     * Replaces any entry at the device's address with the caller's object and posts it, so later
     * broadcasts update that object.
     */
    public void updatePairedDevice(PaymentDevice device) {
        Logger.INSTANCE.i(TAG, "Set payment device: " + device.getAddress() + ", " + false);
        foundDevices.put(device.getAddress(), device);
        bus.post(device);
    }

    /**
     * Unbonds a known reader; the bond-state broadcast then marks it removed. For an unknown
     * address, it posts a PaymentDevice built from the address alone, so subscribers still get an
     * event for that address, and it sends a tracking event recording the case.
     */
    public void forgetReader(String address) {
        PaymentDevice device = foundDevices.get(address);
        if (device != null) {
            BluetoothDevice bluetoothDevice = device.bluetoothDevice;
            this.unpairDevice(bluetoothDevice);
        } else {
            Logger.INSTANCE.e(TAG, "Tried to unpair device at address: " + address + " but found none.");
            PaymentDevice disconnectedDevice = new PaymentDevice(address);
            bus.post(disconnectedDevice);
            HashMap<String, String> properties = new HashMap<>();
            properties.put("address", address);
            YocoPaymentSDK.getInstance().getDefaultBus().post(new SegmentEvent("Could not find reader to forget, posted fake reader", properties));
        }
    }

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device extra is read for every action. Where present, updateFoundDevice
            // refreshes and posts the reader before any action-specific branch runs; paymentDevice
            // stays null for devices that are not readers.
            String action = intent.getAction();

            BluetoothDevice bluetoothDevice = null;
            PaymentDevice paymentDevice = null;

            // Uses the context passed to the receiver, not _context.
            if (!hasBluetoothPermission(context)) {
                return;
            }
            bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Logger.INSTANCE.i(TAG, "action '" + action + "'; device '" + deviceInfo(bluetoothDevice) + "'");

            if(bluetoothDevice != null){
                paymentDevice = updateFoundDevice(bluetoothDevice);
            }


            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR as the default means a missing extra matches no case. OFF and ON both
                // republish the state, and ON first rescans bonded devices so the posted readers
                // include the current bonded list.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        Logger.INSTANCE.i(TAG, "Bluetooth state changed to OFF");
                        getBluetoothState();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Logger.INSTANCE.i(TAG, "Bluetooth state changed to TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Logger.INSTANCE.i(TAG, "Bluetooth state changed to ON");
                        refreshPairedList();
                        getBluetoothState();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Logger.INSTANCE.i(TAG, "Bluetooth state changed to TURNING_OFF");
                        break;
                }
            }

            // A pairing request clears unpairingDevice, ending any pending unbond-then-pair step.
            // A request for an address other than pairingToAddress while in the foreground is a
            // half-paired reader, and Utils decides whether it is cancelled or only reported. With
            // pairingToAddress null, every foreground request takes that path.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                Logger.INSTANCE.d(TAG, "ACTION_PAIRING_REQUEST: " + bluetoothDevice.getAddress() + ", appIsInForeground: " + appIsInForeground);
                unpairingDevice = null;
                if (!bluetoothDevice.getAddress().equals(pairingToAddress) && appIsInForeground) {
                    // pairing request for a reader other than the one being paired
                    Logger.INSTANCE.i(TAG, "Found reader in half pairing state");
                    HashMap<String, String> properties = new HashMap<>();
                    properties.put("address", bluetoothDevice.getAddress());
                    if(paymentDevice != null){
                        properties.put("serialNumber", paymentDevice.getSerialNumber());
                    }
                    if(Utils.disconnectReaderInHalfPairedState()){
                        Logger.INSTANCE.w(TAG, "Disconnecting reader in half paired state");
                        cancelPairing(bluetoothDevice.getAddress());
                        YocoPaymentSDK.getInstance().getDefaultBus().post(new SegmentEvent("Removed reader in half paired state", properties));
                    }else {
                        YocoPaymentSDK.getInstance().getDefaultBus().post(new SegmentEvent("Ignored reader in half paired state", properties));
                    }

                } else if (appIsInForeground) {
                    Logger.INSTANCE.i(TAG, "pairing request for correct reader");

                } else {
                    Logger.INSTANCE.i(TAG, "pairing request from settings");
                }

            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {

                // Bond events for non-readers are ignored. In the first branch, the reader being
                // re-paired is now unpaired, matched by serial number, so the second pass of
                // doPairPaymentDevice bonds it. In the second branch, a completed bond resets
                // removal state and publishes the status.
                if (paymentDevice != null) {

                    if(unpairingDevice != null && !paymentDevice.isPaired()
                            && paymentDevice.getSerialNumber().equals(unpairingDevice.getSerialNumber())) {
                        Logger.INSTANCE.i(TAG, "Unpairing device finished");
                        // we've finished unpairing, now need to pair
                        doPairPaymentDevice(paymentDevice, unpairOtherDevices);
                    } else if(paymentDevice.isPaired()) {
                        Logger.INSTANCE.i(TAG, "Finished pairing device, check for readers");
                        paymentDevice.wasRemoved = false;
                        hasPairedPaymentDevice = true;
                        pairingToAddress = null;
                        postBluetoothStatus();
                    }

                    // Tracking applies only to the reader being paired. Dropping to BOND_NONE
                    // counts as a failed pairing and ends it; entering BOND_BONDING is reported as
                    // progress.
                    if (paymentDevice.bluetoothDevice != null && paymentDevice.bluetoothDevice.getAddress().equals(pairingToAddress)) {
                        if (paymentDevice.bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            HashMap<String, String> properties = new HashMap<>();
                            properties.put("readerSerial", String.valueOf(paymentDevice.getSerialNumber()));
                            YocoPaymentSDK.getInstance().getDefaultBus().post(new SegmentEvent(TrackingEventNames.INSTANCE.getBT_PAIRING_FAILED(), properties));
                            pairingToAddress = null;
                        } else if (paymentDevice.bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                            HashMap<String, String> properties = new HashMap<>();
                            properties.put("readerSerial", String.valueOf(paymentDevice.getSerialNumber()));
                            YocoPaymentSDK.getInstance().getDefaultBus().post(new SegmentEvent(TrackingEventNames.INSTANCE.getBT_ENTERED_BONDING_STATE(), properties));
                        }
                    }
                    // Any reader losing its bond is flagged and posted, and then
                    // hasPairedPaymentDevice is rebuilt from scratch. For example, with readers A
                    // and B paired and A removed, A is skipped and B keeps the flag true.
                    if (paymentDevice.bluetoothDevice != null && paymentDevice.bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        
                        Logger.INSTANCE.i(TAG, "Payment device removed");
                        paymentDevice.wasRemoved = true;

                        bus.post(paymentDevice);

                        // are there still other devices?
                        hasPairedPaymentDevice = false;
                        for (PaymentDevice device: foundDevices.values()) {
                            if (!device.wasRemoved && device.isPaired()) {
                                // if we encounter a valid paired reader (wasn't just removed) set the status
                                Logger.INSTANCE.i(TAG, "Reader " + device.getSerialNumber() + " at address " + device.getAddress() + " still found");
                                hasPairedPaymentDevice = true;
                            }
                        }

                        Logger.INSTANCE.i(TAG, "Do we still have paired payment device? " + hasPairedPaymentDevice);

                        postBluetoothStatus();
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Logger.INSTANCE.i(TAG, "Got an expected disconnect");

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (pairNextPaymentDevice != null){
                    doPairPaymentDevice(pairNextPaymentDevice, unpairOtherDevices);
                }
            }
        }
    };

    /**
     * True on API levels below S, where BLUETOOTH_CONNECT is not a runtime permission, or when
     * that permission is granted.
     */
    public static boolean hasBluetoothPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
    }

}
