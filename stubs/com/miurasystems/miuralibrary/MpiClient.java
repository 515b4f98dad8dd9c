// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.miurasystems.miuralibrary.api.objects.BatteryData;
import com.miurasystems.miuralibrary.api.objects.Capability;
import com.miurasystems.miuralibrary.api.objects.ChargingStatus;
import com.miurasystems.miuralibrary.api.objects.P2PEStatus;
import com.miurasystems.miuralibrary.api.objects.SoftwareInfo;
import com.miurasystems.miuralibrary.comms.Connector;
import com.miurasystems.miuralibrary.comms.MpiProtocolSession;
import com.miurasystems.miuralibrary.enums.BacklightSettings;
import com.miurasystems.miuralibrary.enums.InterfaceType;
import com.miurasystems.miuralibrary.enums.OnlinePINError;
import com.miurasystems.miuralibrary.enums.RKIError;
import com.miurasystems.miuralibrary.enums.ResetDeviceType;
import com.miurasystems.miuralibrary.enums.SelectFileMode;
import com.miurasystems.miuralibrary.enums.ServiceCode;
import com.miurasystems.miuralibrary.enums.StatusSettings;
import com.miurasystems.miuralibrary.enums.TransactionResponse;
import com.miurasystems.miuralibrary.enums.TransactionType;
import com.miurasystems.miuralibrary.events.ConnectionInfo;
import com.miurasystems.miuralibrary.tlv.BinaryUtil;
import com.miurasystems.miuralibrary.tlv.CardData;
import com.miurasystems.miuralibrary.tlv.CardStatus;
import com.miurasystems.miuralibrary.tlv.TLVObject;
import com.miurasystems.miuralibrary.tlv.Track2Data;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.card.CardCrypto;

/**
 * Commands to a reader over its connector. The reader is simulated in memory (one per Bluetooth
 * address, found through the connector's socket), and so is its cardholder: with card events on,
 * the cardholder inserts the chip card when the screen asks to insert it and swipes it when the
 * screen asks only for a swipe; while a contactless transaction waits, the cardholder inserts the
 * card; for PIN entry the cardholder types 1234; asked yes or no with a tip to give
 * ({@link #cardholderTipKeys}), the cardholder presses enter and then types the tip as the number;
 * for a number otherwise the cardholder accepts the value offered. Commands sent without an open
 * session fail the way the caller handles failure (false, null or an error result).
 */
public class MpiClient {

    public enum GetNumericDataError {
        InternalError,
        UserCancelled
    }

    public enum OnlinePinResultType {
        CancelOrTimeout,
        BypassedPinEntry,
        PinEnteredOk
    }

    public static class OnlinePinResult {
        public final OnlinePinResultType mType;
        /** Encrypted ISO 9564 format 0 PIN block (PinEnteredOk only). */
        public final byte[] PinData;
        /** Key serial number the PIN block was encrypted under (PinEnteredOk only). */
        public final byte[] PinKsn;

        public OnlinePinResult(OnlinePinResultType type, byte[] pinData, byte[] pinKsn) {
            mType = type;
            PinData = pinData;
            PinKsn = pinKsn;
        }
    }

    private static final String CARDHOLDER_PIN = "1234";
    /** The key index the reader reports for the enter (✓) key. */
    private static final int ENTER_KEY = 13;
    /**
     * The keys the simulated cardholder types for a tip (digits: "1550" is 15.50 with two
     * decimals); null, the cardholder leaves the tip question unanswered. Tests set it.
     */
    public static volatile String cardholderTipKeys;
    private static final int EVENT_DELAY_MS = 50;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Connector mConnector;
    private final MpiEvents mMpiEvents;
    private SimulatedMiuraReader mReader;
    private MpiProtocolSession mSession;

    public MpiClient(Connector connector, MpiEvents mpiEvents) {
        mConnector = connector;
        mMpiEvents = mpiEvents;
    }

    public MpiEvents getMpiEvents() {
        return mMpiEvents;
    }

    /** Connects and opens a session; the Connected event follows. Throws while the reader restarts or when the link fails. */
    public void openSession() throws IOException {
        synchronized (this) {
            if (mSession != null && mConnector.isConnected()) {
                return;
            }
            if (mReader != null && mReader.isRebooting()) {
                throw new IOException("The reader is restarting");
            }
            mConnector.connect();
            if (!mConnector.isConnected()) {
                throw new IOException("Could not connect to the reader");
            }
            String address = remoteAddress(mConnector);
            mReader = SimulatedMiuraReader.forAddress(address, deviceName(address));
            mSession = new MpiProtocolSession(mConnector);
        }
        final ConnectionInfo connected = new ConnectionInfo(true);
        SimulatedMiuraReader.later(0, () -> mMpiEvents.Connected.deliver(connected));
    }

    /** Ends the session and the link; the Disconnected event follows. Does nothing without a session. */
    public void closeSession() {
        synchronized (this) {
            if (mSession == null) {
                return;
            }
            endSession(true);
        }
    }

    /** Must hold the lock. With dropLink the connector is disconnected too. */
    private void endSession(boolean dropLink) {
        MpiProtocolSession session = mSession;
        mSession = null;
        if (mReader != null) {
            synchronized (mReader) {
                mReader.cardEventsEnabled = false;
                mReader.cardholderGeneration++;
            }
        }
        if (dropLink) {
            try {
                mConnector.disconnect(session);
            } catch (IOException ignored) {
                // the link is gone either way
            }
        }
        final ConnectionInfo disconnected = new ConnectionInfo(false);
        SimulatedMiuraReader.later(0, () -> mMpiEvents.Disconnected.deliver(disconnected));
    }

    /** The reader, if a session is open on a live link. */
    private synchronized SimulatedMiuraReader reader() {
        if (mSession == null || !mConnector.isConnected() || mReader == null || mReader.isRebooting()) {
            return null;
        }
        return mReader;
    }

    /** Turns unsolicited card status events on or off. Turning them on reports the slot at once; turning them off lets the cardholder take the card back, which ends a transaction still waiting for the issuer. */
    public boolean cardStatus(InterfaceType interfaceType, boolean enableUnsolicited, boolean enableAtr,
                              boolean enableTrack1, boolean enableTrack2, boolean enableTrack3) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return false;
        }
        synchronized (r) {
            r.cardEventsEnabled = enableUnsolicited;
            r.cardholderGeneration++;
            if (!enableUnsolicited) {
                // The card leaves the slot, and with it any transaction it was still in.
                r.cardInSlot = false;
                r.card.reset();
                return true;
            }
            sendCardStatus(r, cardStatusOf(r, false));
            cardholderReadsScreen(r);
        }
        return true;
    }

    public Result<byte[], TransactionResponse> startContactlessTransaction(InterfaceType interfaceType, TransactionType transactionType,
                                                                           int amount, int currencyCode, List<TLVObject> extraTags) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return Result.error(TransactionResponse.TERMINAL_NOT_READY);
        }
        int generation;
        synchronized (r) {
            if (r.card.isAwaitingIssuerResponse()) {
                return Result.error(TransactionResponse.COMMAND_NOT_ALLOWED);
            }
            if (r.cardInSlot) {
                return Result.error(TransactionResponse.CONTACTLESS_ABORT_BY_CARD_INSERT);
            }
            r.displayedText = "Present card";
            generation = ++r.cardholderGeneration;
        }
        try {
            Thread.sleep(SimulatedMiuraReader.CARDHOLDER_DELAY_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Result.error(TransactionResponse.USER_CANCELLED);
        }
        boolean live = reader() != null;
        synchronized (r) {
            if (r.cardholderGeneration != generation || !live) {
                return Result.error(TransactionResponse.USER_CANCELLED);
            }
            // The cardholder inserts the card rather than tapping it: the contactless wait ends
            // and the insertion is reported as card status.
            r.cardInSlot = true;
            sendCardStatus(r, cardStatusOf(r, false));
        }
        return Result.error(TransactionResponse.CONTACTLESS_ABORT_BY_CARD_INSERT);
    }

    /** Starts EMV on the inserted card. The card asks to go online, so the value is the online request: template E4 with the data to authorise. */
    public Result<byte[], TransactionResponse> startTransaction(InterfaceType interfaceType, TransactionType transactionType,
                                                                int amount, int currencyCode) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return Result.error(TransactionResponse.TERMINAL_NOT_READY);
        }
        synchronized (r) {
            if (!r.cardInSlot) {
                return Result.error(TransactionResponse.NO_SMARTCARD_IN_SLOT);
            }
            if (r.card.isAwaitingIssuerResponse()) {
                return Result.error(TransactionResponse.COMMAND_NOT_ALLOWED);
            }
            if (amount < 0 || currencyCode <= 0 || currencyCode > 999) {
                return Result.error(TransactionResponse.INVALID_DATA);
            }
            Date now = new Date();
            List<TLVObject> request = new ArrayList<>(r.card.requestOnline(
                    amount, currencyCode, transactionType.getValue(),
                    new SimpleDateFormat("yyMMdd", Locale.ROOT).format(now),
                    new SimpleDateFormat("HHmmss", Locale.ROOT).format(now)));
            // The reader's own tags: masked PAN, and track 2 encrypted under its data key with the KSN.
            request.add(new TLVObject(0xDFAE5A, BinaryUtil.fromHex(SimulatedCard.maskedPanHex())));
            request.add(new TLVObject(0xDFAE22, encryptTrack2(r)));
            request.add(new TLVObject(0xDFAE03, r.nextKsn()));
            r.displayedText = "Processing";
            return Result.success(new TLVObject(0xE4, request).toBytes());
        }
    }

    /**
     * Gives the card the issuer's response (the data objects in the Command_Data template) and
     * ends the transaction. The value is template E1 when the card approves (TC) and E5 when it
     * declines (AAC). An empty template means no issuer response: the card declines.
     */
    public Result<byte[], TransactionResponse> continueTransaction(InterfaceType interfaceType, TLVObject commandData) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return Result.error(TransactionResponse.TERMINAL_NOT_READY);
        }
        synchronized (r) {
            if (!r.card.isAwaitingIssuerResponse()) {
                return Result.error(TransactionResponse.COMMAND_NOT_ALLOWED);
            }
            if (!r.cardInSlot) {
                r.card.reset();
                return Result.error(TransactionResponse.NO_SMARTCARD_IN_SLOT);
            }
            List<TLVObject> completion = r.card.completeTransaction(commandData.getConstructedTLV());
            boolean approved = SimulatedCard.isApproval(completion);
            r.displayedText = approved ? "Approved" : "Declined";
            return Result.success(new TLVObject(approved ? 0xE1 : 0xE5, completion).toBytes());
        }
    }

    public boolean abortTransaction(InterfaceType interfaceType) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return false;
        }
        synchronized (r) {
            r.card.reset();
            r.cardholderGeneration++;
        }
        return true;
    }

    public boolean displayText(InterfaceType interfaceType, String text, boolean b1, boolean b2, boolean b3) {
        SimulatedMiuraReader r = reader();
        if (r == null || text == null) {
            return false;
        }
        synchronized (r) {
            r.displayedText = text;
            cardholderReadsScreen(r);
        }
        return true;
    }

    /** Asks the cardholder for a number on the keypad; the cardholder types the tip's keys, else accepts the value offered (the placeholder, or 0). */
    public Result<String, GetNumericDataError> getNumericData(InterfaceType interfaceType, boolean automaticEnter, boolean backlightOn,
                                                              int firstLineIndex, int secondLineIndex, int thirdLineIndex,
                                                              int numIntDigits, int numFracDigits, String numberToEditAscii,
                                                              String amountLabel, String currencyLabel, String amountText, String currencyText) {
        SimulatedMiuraReader r = reader();
        if (r == null || numIntDigits <= 0 || numFracDigits < 0) {
            return Result.error(GetNumericDataError.InternalError);
        }
        String offered = numberToEditAscii == null ? "" : numberToEditAscii.trim();
        String keys = cardholderTipKeys;
        if (keys != null) {
            // The keys replace the value offered, each shifting in from the right as on a card
            // machine's amount entry: 1, 15, 155, then 1550 shows 15.50.
            String typed = String.format("%0" + (numFracDigits + 1) + "d", Long.parseLong(keys));
            int point = typed.length() - numFracDigits;
            offered = numFracDigits > 0 ? typed.substring(0, point) + "." + typed.substring(point) : typed;
        }
        if (!offered.matches("\\d+(\\.\\d+)?")) {
            offered = "0";
        }
        String[] parts = offered.split("\\.");
        if (parts[0].length() > numIntDigits) {
            return Result.error(GetNumericDataError.InternalError);
        }
        String fraction = parts.length > 1 ? parts[1] : "";
        while (fraction.length() < numFracDigits) {
            fraction += "0";
        }
        fraction = fraction.substring(0, numFracDigits);
        return Result.success(numFracDigits > 0 ? parts[0] + "." + fraction : parts[0]);
    }

    /** Online PIN entry: the PIN block (ISO format 0 with the track 2 PAN) encrypted under the reader's PIN key. */
    public Result<OnlinePinResult, OnlinePINError> onlinePin(InterfaceType interfaceType, int amount, int currencyCode,
                                                             Track2Data track2Data, String label) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return Result.error(OnlinePINError.INTERNAL_ERROR);
        }
        synchronized (r) {
            if (!r.pinReady) {
                return Result.error(OnlinePINError.NO_PIN_KEY);
            }
            // The reader knows the full PAN of the card it read; the masked one tells it which card.
            String pan = track2Data != null ? track2Data.getPAN() : null;
            if (pan == null || pan.length() < 13 || amount < 0) {
                return Result.error(OnlinePINError.INVALID_PARAM);
            }
            String fullPan = pan.replaceAll("[^0-9]", "").length() == pan.length() ? pan : SimulatedCard.PAN;
            byte[] block = CardCrypto.tdes(r.pinKey, CardCrypto.pinBlock(CARDHOLDER_PIN, fullPan), true, false);
            return Result.success(new OnlinePinResult(OnlinePinResultType.PinEnteredOk, block, r.nextKsn()));
        }
    }

    public List<Capability> getDeviceInfo(InterfaceType interfaceType) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return null;
        }
        List<Capability> info = new ArrayList<>();
        info.add(new Capability("serial", r.serialNumber()));
        info.add(new Capability("Hardware", r.hardware()));
        info.add(new Capability("OS-Type", r.osType));
        info.add(new Capability("OS-Version", r.osVersion));
        info.add(new Capability("MPI-Type", r.mpiType));
        info.add(new Capability("MPI-Version", r.mpiVersion));
        info.add(new Capability("Contactless", "Yes"));
        info.add(new Capability("Keypad", "Yes"));
        return info;
    }

    /** Makes the key-load certificates and the suggested IKSN the key injection server needs, and marks P2PE initialised. */
    public boolean p2peInitialise(InterfaceType interfaceType) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return false;
        }
        synchronized (r) {
            r.files.put("prod-sign.crt", certificate("prod-sign", r));
            r.files.put("terminal.crt", certificate("terminal " + r.serialNumber(), r));
            r.files.put("temp-keyload.crt", certificate("temp-keyload", r));
            byte[] iksn = new byte[10];
            RANDOM.nextBytes(iksn);
            iksn[0] = (byte) 0xFF;
            iksn[1] = (byte) 0xFF;
            r.files.put("suggested-iksn.txt", ("IKSN: " + BinaryUtil.toHex(iksn) + "\n").getBytes(StandardCharsets.UTF_8));
            r.p2peInitialised = true;
        }
        return true;
    }

    public P2PEStatus p2peStatus(InterfaceType interfaceType) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return null;
        }
        synchronized (r) {
            return new P2PEStatus(r.p2peInitialised, r.pinReady, r.sredReady);
        }
    }

    /** Selects a file for writing; Truncate creates or empties it. Returns its size, or -1 without a session or a name. */
    public int selectFile(InterfaceType interfaceType, SelectFileMode mode, String fileName) {
        SimulatedMiuraReader r = reader();
        if (r == null || fileName == null || fileName.isEmpty()) {
            return -1;
        }
        synchronized (r) {
            if (mode == SelectFileMode.Truncate || !r.files.containsKey(fileName)) {
                r.files.put(fileName, new byte[0]);
            }
            r.selectedFile = fileName;
            return r.files.get(fileName).length;
        }
    }

    /** Writes into the selected file at the offset. */
    public boolean streamBinary(InterfaceType interfaceType, boolean doChecksum, byte[] data, int offset, int length, int timeout) {
        SimulatedMiuraReader r = reader();
        if (r == null || data == null || offset < 0 || length < 0 || length > data.length) {
            return false;
        }
        synchronized (r) {
            if (r.selectedFile == null) {
                return false;
            }
            byte[] current = r.files.get(r.selectedFile);
            byte[] updated = Arrays.copyOf(current, Math.max(current.length, offset + length));
            System.arraycopy(data, 0, updated, offset, length);
            r.files.put(r.selectedFile, updated);
        }
        return true;
    }

    /** Size of a file on the reader, -1 if it has no such file (used by GetDeviceFile). */
    public int fileSize(InterfaceType interfaceType, String fileName) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return -1;
        }
        synchronized (r) {
            byte[] file = r.files.get(fileName);
            return file == null ? -1 : file.length;
        }
    }

    /** Part of a file on the reader, null if it has no such file (used by GetDeviceFile). */
    public byte[] readBinary(InterfaceType interfaceType, String fileName, int offset, int length) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return null;
        }
        synchronized (r) {
            byte[] file = r.files.get(fileName);
            if (file == null || offset < 0 || offset > file.length) {
                return null;
            }
            return Arrays.copyOfRange(file, offset, Math.min(file.length, offset + Math.max(0, length)));
        }
    }

    /** Imports the keys written to the reader after p2peInitialise: all seven key files must be there. */
    public RKIError p2peImport(InterfaceType interfaceType) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return RKIError.RkiNotConnected;
        }
        String[] needed = {"HSM.crt", "kbpk-0001.rsa", "kbpk-0001.rsa.sig", "dukpt-sred-iksn-0001.txt",
                "dukpt-sred-0001.tr31", "dukpt-pin-iksn-0001.txt", "dukpt-pin-0001.tr31"};
        synchronized (r) {
            for (String file : needed) {
                byte[] content = r.files.get(file);
                if (content == null || content.length == 0) {
                    return RKIError.RkiMissingFiles;
                }
            }
            String iksn = new String(r.files.get("dukpt-pin-iksn-0001.txt"), StandardCharsets.UTF_8)
                    .replace("IKSN:", "").trim();
            try {
                byte[] ksn = BinaryUtil.fromHex(iksn);
                if (ksn.length >= 10) {
                    r.initialKsn = Arrays.copyOfRange(ksn, 2, 10);
                    r.ksnCounter = 0;
                }
            } catch (IllegalArgumentException ignored) {
                // a text IKSN the reader cannot read keeps the old one
            }
            RANDOM.nextBytes(r.pinKey);
            RANDOM.nextBytes(r.dataKey);
            for (String file : needed) {
                r.files.remove(file);
            }
            r.pinReady = true;
            r.sredReady = true;
            r.p2peInitialised = false;
        }
        return RKIError.NoError;
    }

    /**
     * A soft reset ends what the reader is doing; a hard reset also installs the update packages
     * streamed to it and reboots it: the link drops (Disconnected event) and the reader is back
     * after a few seconds. Both report the software the reader then runs.
     */
    public SoftwareInfo resetDevice(InterfaceType interfaceType, ResetDeviceType resetType) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return null;
        }
        synchronized (r) {
            r.card.reset();
            r.cardEventsEnabled = false;
            r.cardholderGeneration++;
            r.displayedText = "";
            if (resetType == ResetDeviceType.Hard_Reset) {
                r.installUpdates();
                r.cardInSlot = false;
            }
        }
        SoftwareInfo info = new SoftwareInfo(r.osType, r.osVersion, r.mpiType, r.mpiVersion);
        if (resetType == ResetDeviceType.Hard_Reset) {
            SimulatedMiuraReader.later(200, () -> {
                synchronized (this) {
                    r.rebootingUntil = System.currentTimeMillis() + SimulatedMiuraReader.REBOOT_MS;
                    // The reader ends the session; the Bluetooth link itself is left to the connector.
                    if (mSession != null) {
                        endSession(false);
                    }
                }
            });
        }
        return info;
    }

    public BatteryData batteryStatus(InterfaceType interfaceType, boolean intermediate) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return null;
        }
        return new BatteryData(ChargingStatus.OnBattery, r.batteryLevel);
    }

    public Map<String, String> getBluetoothInfo() {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return null;
        }
        Map<String, String> info = new LinkedHashMap<>();
        info.put("Name", r.name);
        info.put("Address", r.address);
        return info;
    }

    /** Versions of the configuration files on the reader, by file name. */
    public Map<String, String> getConfiguration() {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return null;
        }
        synchronized (r) {
            return new LinkedHashMap<>(r.configuration);
        }
    }

    public boolean keyboardStatus(InterfaceType interfaceType, StatusSettings statusSettings, BacklightSettings backlightSettings) {
        SimulatedMiuraReader r = reader();
        if (r == null) {
            return false;
        }
        synchronized (r) {
            r.keypadEnabled = statusSettings == StatusSettings.Enable;
        }
        return true;
    }

    /**
     * With card events on and the slot empty, the cardholder does what the screen asks: inserts
     * the card for "insert", swipes it for "swipe" alone. Asked yes or no to a tip with a tip to
     * give, the cardholder presses enter.
     */
    private void cardholderReadsScreen(final SimulatedMiuraReader r) {
        final int generation = r.cardholderGeneration;
        String screen = r.displayedText.toLowerCase(Locale.ROOT);
        if (cardholderTipKeys != null && screen.contains("tip") && screen.contains("yes")) {
            SimulatedMiuraReader.later(SimulatedMiuraReader.CARDHOLDER_DELAY_MS, () -> {
                synchronized (r) {
                    if (r.cardholderGeneration != generation || !r.keypadEnabled) {
                        return;
                    }
                }
                mMpiEvents.KeyPressed.deliver(ENTER_KEY);
            });
            return;
        }
        if (!r.cardEventsEnabled || r.cardInSlot || r.card.isAwaitingIssuerResponse()) {
            return;
        }
        final boolean insert = screen.contains("insert");
        if (!insert && !screen.contains("swipe")) {
            return;
        }
        SimulatedMiuraReader.later(SimulatedMiuraReader.CARDHOLDER_DELAY_MS, () -> {
            boolean live = reader() != null;
            synchronized (r) {
                if (r.cardholderGeneration != generation || !r.cardEventsEnabled || r.cardInSlot || !live) {
                    return;
                }
                if (insert) {
                    r.cardInSlot = true;
                }
                sendCardStatus(r, cardStatusOf(r, !insert));
            }
        });
    }

    private CardData cardStatusOf(SimulatedMiuraReader r, boolean swiped) {
        if (swiped) {
            Track2Data masked = new Track2Data();
            masked.setPAN(SimulatedCard.PAN.substring(0, 6) + "******" + SimulatedCard.PAN.substring(SimulatedCard.PAN.length() - 4));
            masked.setExpirationDate(SimulatedCard.EXPIRY);
            masked.setServiceCode(new ServiceCode(SimulatedCard.SERVICE_CODE));
            masked.setIsMasked(true);
            masked.setRaw((";" + masked.getPAN() + "=" + SimulatedCard.EXPIRY + SimulatedCard.SERVICE_CODE + "?").getBytes(StandardCharsets.US_ASCII));
            return new CardData(masked.getRaw(), null, new CardStatus(false, false, true, false, true, false), masked,
                    BinaryUtil.toHex(encryptTrack2(r)), BinaryUtil.toHex(r.nextKsn()), null, null);
        }
        if (r.cardInSlot) {
            byte[] atr = BinaryUtil.fromHex(SimulatedCard.ANSWER_TO_RESET);
            return new CardData(atr, SimulatedCard.ANSWER_TO_RESET, new CardStatus(true, true, false, false, false, false),
                    null, null, null, null, null);
        }
        return new CardData(new byte[0], null, new CardStatus(false, false, false, false, false, false),
                null, null, null, null, null);
    }

    private void sendCardStatus(SimulatedMiuraReader r, final CardData cardData) {
        SimulatedMiuraReader.later(EVENT_DELAY_MS, () -> mMpiEvents.CardStatusChanged.deliver(cardData));
    }

    private static byte[] encryptTrack2(SimulatedMiuraReader r) {
        byte[] t2 = SimulatedCard.track2Equivalent();
        return CardCrypto.tdes(r.dataKey, Arrays.copyOf(t2, (t2.length + 7) / 8 * 8), true, true);
    }

    private static byte[] certificate(String subject, SimulatedMiuraReader r) {
        byte[] body = new byte[256];
        RANDOM.nextBytes(body);
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + java.util.Base64.getEncoder().encodeToString((subject + "|").getBytes(StandardCharsets.UTF_8))
                + java.util.Base64.getEncoder().encodeToString(body)
                + "\n-----END CERTIFICATE-----\n";
        return pem.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The Bluetooth address of the reader behind the connector (the simulated reader's identity):
     * the remote device of its socket, else the Bluetooth address it was made for.
     */
    private static String remoteAddress(Connector connector) {
        String address = null;
        for (Class<?> k = connector.getClass(); k != null && k != Connector.class; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(connector);
                    if (value instanceof BluetoothSocket && ((BluetoothSocket) value).getRemoteDevice() != null) {
                        return ((BluetoothSocket) value).getRemoteDevice().getAddress();
                    }
                    if (value instanceof String && BluetoothAdapter.checkBluetoothAddress((String) value)) {
                        address = (String) value;
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // no identity from this field
                }
            }
        }
        return address;
    }

    /** The name of the paired device with this address. */
    private static String deviceName(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (address == null || adapter == null) {
            return null;
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                if (address.equalsIgnoreCase(device.getAddress())) {
                    return device.getName();
                }
            }
            return adapter.getRemoteDevice(address).getName();
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
