// Stand-in for the DSPREAD QPOS reader SDK (com.dspread.xpos; not served here): only what this app calls, backed by a simulated reader in memory.
package com.dspread.xpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.card.CardCrypto;

/**
 * The QPOS reader API: commands go in, results come back through the listener on the handler
 * given to initListener. The reader is simulated in memory (one per address of a paired
 * Bluetooth device), and so is its cardholder: once the amount is set the
 * cardholder inserts the chip card (or swipes it when only a swipe is allowed) and, asked for a
 * PIN, types 1234. For a card with several applications the reader asks which to use.
 */
public class QPOSService {

    public enum CommunicationMode {
        BLUETOOTH
    }

    public enum EmvOption {
        START_WITH_FORCE_ONLINE
    }

    public enum CardTradeMode {
        ONLY_SWIPE_CARD,
        SWIPE_TAP_INSERT_CARD_NOTUP_UNALLOWED_LOW_TRADE,
        ONLY_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE
    }

    public enum LcdModeAlign {
        LCD_MODE_ALIGNCENTER
    }

    public enum TransactionType {
        GOODS
    }

    public enum EMVDataOperation {
        getEmv
    }

    public enum CHECKVALUE_KEYTYPE {
        DUKPT_MKSK_ALLTYPE
    }

    public enum DoTradeResult {
        NONE,
        MCR,
        ICC,
        NOT_ICC,
        BAD_SWIPE,
        NO_RESPONSE,
        NO_UPDATE_WORK_KEY,
        NFC_ONLINE,
        NFC_OFFLINE,
        NFC_DECLINED
    }

    public enum Display {
        MSR_DATA_READY,
        PLEASE_WAIT,
        REMOVE_CARD,
        CLEAR_DISPLAY_MSG,
        PROCESSING,
        PIN_OK,
        TRANSACTION_TERMINATED,
        INPUT_PIN_ING,
        MAG_TO_ICC_TRADE,
        INPUT_OFFLINE_PIN_ONLY,
        CARD_REMOVED,
        INPUT_LAST_OFFLINE_PIN,
        TRY_ANOTHER_INTERFACE
    }

    public enum Error {
        TIMEOUT,
        MAC_ERROR,
        CMD_TIMEOUT,
        CMD_NOT_AVAILABLE,
        DEVICE_RESET,
        UNKNOWN,
        DEVICE_BUSY,
        INPUT_OUT_OF_RANGE,
        INPUT_INVALID_FORMAT,
        INPUT_ZERO_VALUES,
        INPUT_INVALID,
        CASHBACK_NOT_SUPPORTED,
        CRC_ERROR,
        COMM_ERROR,
        WR_DATA_ERROR,
        EMV_APP_CFG_ERROR,
        EMV_CAPK_CFG_ERROR,
        APDU_ERROR,
        ICC_ONLINE_TIMEOUT,
        AMOUNT_OUT_OF_LIMIT,
        APP_SELECT_TIMEOUT
    }

    public enum TransactionResult {
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCEL,
        CAPK_FAIL,
        NOT_ICC,
        SELECT_APP_FAIL,
        DEVICE_ERROR,
        CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA,
        CARD_BLOCKED_OR_NO_EMV_APPS,
        INVALID_ICC_DATA,
        FALLBACK,
        NFC_TERMINATED,
        CARD_REMOVED,
        TRADE_LOG_FULL
    }

    public enum UpdateInformationResult {
        UPDATE_SUCCESS,
        UPDATE_FAIL,
        UPDATE_PACKET_VEFIRY_ERROR,
        UPDATE_PACKET_LEN_ERROR,
        UPDATE_LOWPOWER,
        UPDATING,
        USB_RECONNECTING
    }

    /** Everything the reader reports. */
    public interface QPOSServiceListener {
        void onRequestQposConnected();
        void onReturnSetSleepTimeResult(boolean isSuccess);
        void onQposIdResult(Hashtable<String, String> terminalData);
        void onQposInfoResult(Hashtable<String, String> terminalInfo);
        void onRequestQposDisconnected();
        void onRequestNoQposDetected();
        void onRequestSetAmount();
        void onRequestWaitingUser();
        void onDoTradeResult(DoTradeResult cardReadMode, Hashtable<String, String> sensitiveTradeData);
        void onRequestSelectEmvApp(ArrayList<String> appNameList);
        void onRequestTime();
        void onRequestDisplay(Display display);
        void onTradeCancelled();
        void onRequestOnlineProcess(String authorizationTLV);
        void onReturnReversalData(String declinedTLV);
        void onRequestBatchData(String acceptedTLV);
        void onQposIsCardExist(boolean exists);
        void onLcdShowCustomDisplay(boolean isMessageDisplayed);
        void onError(Error error);
        void onEmvICCExceptionData(String iccExceptionTlv);
        void onReturnPowerOnNFCResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onReturnSetMasterKeyResult(boolean isSuccess);
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);
        void onBatchWriteMifareCardResult(String message, Hashtable<String, List<String>> cardData);
        void onVerifyMifareCardResult(boolean isSuccess);
        void onSetBuzzerStatusResult(boolean status);
        void onRequestTransactionResult(TransactionResult transactionResult);
        void onEncryptData(String encryptedData);
        void transferMifareData(String data);
        void onUpdatePosFirmwareResult(UpdateInformationResult updateResult);
        void onReadBusinessCardResult(boolean isSuccess, String cardData);
        void onReturnPowerOffNFCResult(boolean isSuccess);
        void onRequestCalculateMac(String calculatedMac);
        void onDeviceFound(BluetoothDevice bluetoothDevice);
        void onBluetoothBondTimeout();
        void onRequestNoQposDetectedUnbond();
        void onConfirmAmountResult(boolean isConfirmed);
        void onReturniccCashBack(Hashtable<String, String> cashBackData);
        void writeMifareULData(String data);
        void verifyMifareULData(Hashtable<String, String> data);
        void onGetKeyCheckValue(List<String> checkValues);
        void onReturnGetEMVListResult(String emvList);
        void getMifareReadData(Hashtable<String, String> data);
        void onReturnGetPinResult(Hashtable<String, String> pinResult);
        void onUpdateMasterKeyResult(boolean isSuccess, Hashtable<String, String> resultData);
        void onCbcMacResult(String mac);
        void onGetPosComm(int mod, String amount, String posid);
        void onFinishMifareCardResult(boolean isSuccess);
        void onBluetoothBonded();
        void onReadMifareCardResult(Hashtable<String, String> cardData);
        void onReturnPowerOffIccResult(boolean isSuccess);
        void onBluetoothBondFailed();
        void onWriteMifareCardResult(boolean isSuccess);
        void onReturnApduResult(boolean isSuccess, String apdu, int apduLength);
        void onReturnUpdateEMVRIDResult(boolean isSuccess);
        void onReturnNFCApduResult(boolean isSuccess, String apdu, int apduLength);
        void onWriteBusinessCardResult(boolean isSuccess);
        void onSetBuzzerTimeResult(boolean status);
        void onGetCardNoResult(String cardNo);
        void onPinKey_TDES_Result(String result);
        void onBatchReadMifareCardResult(String message, Hashtable<String, List<String>> cardData);
        void onReturnRSAResult(String result);
        void onReturnUpdateIPEKResult(boolean isSuccess);
        void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> params);
        void onOperateMifareCardResult(Hashtable<String, String> result);
        void getMifareFastReadData(Hashtable<String, String> data);
        void onSearchMifareCardResult(Hashtable<String, String> cardData);
        void onRequestDevice();
        void onReturnCustomConfigResult(boolean wasSuccessful, String result);
        void getMifareCardVersion(Hashtable<String, String> versionData);
        void onRequestSignatureResult(byte[] signature);
        void onRequestSetPin();
        void onBluetoothBonding();
        void onQposDoSetRsaPublicKey(boolean isSuccess);
        void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> apduResults);
        void onReturnUpdateEMVResult(boolean wasSuccessful);
        void onRequestDeviceScanFinished();
        void onQposGenerateSessionKeysResult(Hashtable<String, String> sessionKeys);
        void onRequestUpdateWorkKeyResult(UpdateInformationResult updateResult);
        void onGetInputAmountResult(boolean isInputEntered, String inputAmount);
        void onGetBuzzerStatusResult(String status);
        void onReturnDownloadRsaPublicKey(HashMap<String, String> keyData);
        void onGetDevicePubKey(String key);
        void onSetPosBlePinCode(boolean isSuccess);
    }

    /** Where a trade stands on the reader. */
    private enum Trade {
        IDLE, WAITING_AMOUNT, WAITING_CARD, CARD_INSERTED, WAITING_TIME, WAITING_APP_SELECTION, ONLINE
    }

    /**
     * getSdkVersion returns this fixed string in this stub, while the QPOS SDK reports the version
     * of its own build.
     */
    private static final String SDK_VERSION = "3.9.0-standin";
    private static final long CARDHOLDER_DELAY_MS = 500;
    private static final long CARD_REMOVAL_DELAY_MS = 1500;
    private static final String CARDHOLDER_PIN = "1234";

    private static QPOSService sInstance;

    private Context mContext;
    private Handler mHandler;
    private QPOSServiceListener mListener;
    private boolean mConnected;
    private SimulatedQposReader mReader;

    private Trade mTrade = Trade.IDLE;
    /** Bumped when a trade starts or ends, so the cardholder's pending actions and timeouts of an old trade do nothing. */
    private int mTradeGeneration;
    private CardTradeMode mCardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD_UNALLOWED_LOW_TRADE;
    private long mAmount;
    private int mCurrencyCode;
    private String mAmountIcon = "";
    private Date mTerminalTime = new Date();
    private Hashtable<String, String> mNfcBatchData = new Hashtable<>();

    public static synchronized QPOSService getInstance(CommunicationMode mode) {
        if (sInstance == null) {
            sInstance = new QPOSService();
        }
        return sInstance;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public void setConext(Context context) {
        mContext = context;
    }

    public synchronized void initListener(Handler handler, QPOSServiceListener listener) {
        mHandler = handler;
        mListener = listener;
    }

    // ---- connection ----

    /**
     * Connects to the paired reader at this address; then onRequestQposConnected, or
     * onRequestNoQposDetected when Bluetooth is off or no reader with that address is paired.
     */
    public void connectBT(final String address) {
        String name = null;
        boolean found = false;
        try {
            // Only the bonded-device list is checked here and no Bluetooth connection is opened,
            // unlike the QPOS SDK, which talks to the reader over that link.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled() && address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
                for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                    if (bonded.getAddress().equalsIgnoreCase(address)) {
                        found = true;
                        name = bonded.getName();
                    }
                }
            }
        } catch (SecurityException e) {
            found = false;
        }
        if (!found) {
            post(l -> l.onRequestNoQposDetected());
            return;
        }
        synchronized (this) {
            endTrade();
            mReader = SimulatedQposReader.forAddress(address, name);
            mConnected = true;
        }
        post(l -> l.onRequestQposConnected());
    }

    public void disconnectBT() {
        synchronized (this) {
            if (mReader == null) {
                return;
            }
            endTrade();
            mConnected = false;
            mReader = null;
        }
        post(l -> l.onRequestQposDisconnected());
    }

    /** Quick reset: whatever the reader was doing ends, and it reports the reset as DEVICE_RESET. */
    public void resetPosStatus(boolean quick) {
        if (readerOrError() == null) {
            return;
        }
        synchronized (this) {
            endTrade();
        }
        post(l -> l.onError(Error.DEVICE_RESET));
    }

    /** Ends whatever the reader was doing, without a report. */
    public void resetPosStatus() {
        if (readerOrError() == null) {
            return;
        }
        synchronized (this) {
            endTrade();
        }
    }

    // ---- terminal information and settings ----

    public void getQposId() {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        Hashtable<String, String> id = new Hashtable<>();
        id.put("posId", r.posId());
        id.put("macAddress", r.address);
        id.put("tmk0Status", "01");
        id.put("isKeyboard", "true");
        id.put("psamId", "");
        id.put("vendorCode", "");
        id.put("deviceNumber", "");
        id.put("csn", "");
        post(l -> l.onQposIdResult(id));
    }

    public void getQposInfo() {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        Hashtable<String, String> info = new Hashtable<>();
        info.put("firmwareVersion", r.firmwareVersion);
        info.put("hardwareVersion", r.hardwareVersion);
        info.put("bootloaderVersion", r.bootloaderVersion);
        info.put("isCharging", "false");
        info.put("batteryPercentage", r.batteryPercentage + "%");
        info.put("batteryLevel", (3600 + r.batteryPercentage * 6) + " mV");
        info.put("isSupportedTrack1", "true");
        info.put("isSupportedTrack2", "true");
        info.put("isSupportedTrack3", "false");
        info.put("updateWorkKeyFlag", "false");
        post(l -> l.onQposInfoResult(info));
    }

    public void setBuzzerStatus(int status) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        boolean valid = status == 0 || status == 1;
        if (valid) {
            r.buzzerOn = status == 0;
        }
        post(l -> l.onSetBuzzerStatusResult(valid));
    }

    public void setShutDownTime(int seconds) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        boolean valid = seconds > 0;
        if (valid) {
            r.shutdownTimeSeconds = seconds;
        }
        post(l -> l.onReturnSetSleepTimeResult(valid));
    }

    /** The reader's clock; during a chip trade it also answers the reader's time request and lets EMV go on. */
    public void sendTime(String yyyyMMddHHmmss) {
        if (readerOrError() == null) {
            return;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
            format.setLenient(false);
            mTerminalTime = format.parse(yyyyMMddHHmmss);
        } catch (ParseException | NullPointerException e) {
            post(l -> l.onError(Error.INPUT_INVALID_FORMAT));
            return;
        }
        boolean goOn;
        ArrayList<String> applications = new ArrayList<>(SimulatedQposCard.applications.values());
        synchronized (this) {
            goOn = mTrade == Trade.WAITING_TIME;
            if (goOn) {
                mTrade = applications.size() > 1 ? Trade.WAITING_APP_SELECTION : Trade.ONLINE;
            }
        }
        if (goOn) {
            if (applications.size() > 1) {
                post(l -> l.onRequestSelectEmvApp(applications));
            } else {
                requestOnline(0);
            }
        }
    }

    public void lcdShowCustomDisplay(LcdModeAlign align, String gbkHex, int timeoutSeconds) {
        final SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        String text;
        try {
            text = new String(QposTlv.fromHex(gbkHex), Charset.forName("GBK"));
        } catch (IllegalArgumentException e) {
            post(l -> l.onLcdShowCustomDisplay(false));
            return;
        }
        final int generation;
        synchronized (r) {
            r.display = text;
            generation = ++r.displayGeneration;
        }
        post(l -> l.onLcdShowCustomDisplay(true));
        handler().postDelayed(() -> {
            synchronized (r) {
                if (r.displayGeneration == generation) {
                    r.display = "";
                }
            }
        }, Math.max(0, timeoutSeconds) * 1000L);
    }

    public void lcdShowCloseDisplay() {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        synchronized (r) {
            r.display = "";
            r.displayGeneration++;
        }
    }

    // ---- EMV configuration and keys ----

    /** Loads EMV application and CA key configuration (hex TLV); the application's tag 9F1C becomes the reported configuration version. */
    public void updateEmvConfig(String emvAppHex, String emvCapkHex) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        Map<String, String> app;
        try {
            app = QposTlv.parse(emvAppHex);
            QposTlv.parse(emvCapkHex);
        } catch (IllegalArgumentException e) {
            post(l -> l.onReturnCustomConfigResult(false, "Invalid EMV configuration"));
            return;
        }
        if (app.isEmpty()) {
            post(l -> l.onReturnCustomConfigResult(false, "Empty EMV configuration"));
            return;
        }
        String version = app.get("9F1C");
        if (version != null) {
            r.emvConfigVersionHex = version;
        }
        post(l -> l.onReturnCustomConfigResult(true, null));
    }

    /** Reads the configuration of the application named by tag 9F06 in the TLV. */
    public void updateEmvAPPByTlv(EMVDataOperation operation, String tlv) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        String aid;
        try {
            aid = QposTlv.parse(tlv).get("9F06");
        } catch (IllegalArgumentException e) {
            aid = null;
        }
        if (aid == null || !aid.startsWith("A000000003")) {
            post(l -> l.onError(Error.EMV_APP_CFG_ERROR));
            return;
        }
        String result = QposTlv.tlv("9F06", aid) + QposTlv.tlv("9F1C", r.emvConfigVersionHex);
        post(l -> l.onReturnGetEMVListResult(result));
    }

    /** Key check values and key serial numbers: TMK at 0, track at 6, PIN at 8, then the track, EMV and PIN KSNs at 9, 10 and 11. */
    public void getKeyCheckValue(int keyIndex, CHECKVALUE_KEYTYPE keyType) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        List<String> values = new ArrayList<>();
        values.add(kcv16(r.tmk));
        for (int i = 1; i <= 5; i++) {
            values.add("");
        }
        values.add(kcv16(r.trkIpek));
        values.add(kcv16(r.emvIpek));
        values.add(kcv16(r.pinIpek));
        values.add(QposTlv.toHex(r.trkKsn));
        values.add(QposTlv.toHex(r.emvKsn));
        values.add(QposTlv.toHex(r.pinKsn));
        post(l -> l.onGetKeyCheckValue(values));
    }

    /** Takes a new terminal master key if its check value matches. */
    public void setMasterKey(String keyHex, String checkValueHex, int keyIndex) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        byte[] key = keyOf(keyHex, checkValueHex);
        if (key != null) {
            r.tmk = key;
        }
        post(l -> l.onReturnSetMasterKeyResult(key != null));
    }

    /** Takes new DUKPT initial keys and KSNs for track, EMV and PIN data; all three must check out, or none is taken. */
    public void doUpdateIPEKOperation(String keyType, String trkKsn, String trkIpek, String trkKcv,
                                      String emvKsn, String emvIpek, String emvKcv,
                                      String pinKsn, String pinIpek, String pinKcv) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        byte[] trk = keyOf(trkIpek, trkKcv);
        byte[] emv = keyOf(emvIpek, emvKcv);
        byte[] pin = keyOf(pinIpek, pinKcv);
        byte[] trkK = ksnOf(trkKsn);
        byte[] emvK = ksnOf(emvKsn);
        byte[] pinK = ksnOf(pinKsn);
        boolean ok = trk != null && emv != null && pin != null && trkK != null && emvK != null && pinK != null;
        if (ok) {
            r.trkIpek = trk;
            r.emvIpek = emv;
            r.pinIpek = pin;
            r.trkKsn = trkK;
            r.emvKsn = emvK;
            r.pinKsn = pinK;
        }
        post(l -> l.onReturnUpdateIPEKResult(ok));
    }

    // ---- trade ----

    public void setCardTradeMode(CardTradeMode mode) {
        mCardTradeMode = mode;
    }

    /** Starts a trade: the reader asks for the amount, and ends the trade with TERMINATED if no card comes within the timeout (seconds). */
    public void doCheckCard(int timeoutSeconds, int keyIndex) {
        if (readerOrError() == null) {
            return;
        }
        final int generation;
        synchronized (this) {
            if (mTrade != Trade.IDLE) {
                post(l -> l.onError(Error.DEVICE_BUSY));
                return;
            }
            mTrade = Trade.WAITING_AMOUNT;
            generation = ++mTradeGeneration;
            mNfcBatchData = new Hashtable<>();
        }
        post(l -> l.onRequestSetAmount());
        handler().postDelayed(() -> {
            synchronized (this) {
                if (mTradeGeneration != generation || (mTrade != Trade.WAITING_AMOUNT && mTrade != Trade.WAITING_CARD)) {
                    return;
                }
                endTrade();
            }
            post(l -> l.onRequestTransactionResult(TransactionResult.TERMINATED));
        }, Math.max(1, timeoutSeconds) * 1000L);
    }

    public void setAmountIcon(String icon) {
        mAmountIcon = icon;
    }

    /** The amount in cents as digits and the ISO currency code; the reader then waits for the card, which the cardholder presents. */
    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type, boolean displayAmount) {
        if (readerOrError() == null) {
            return;
        }
        final int generation;
        synchronized (this) {
            if (mTrade != Trade.WAITING_AMOUNT) {
                post(l -> l.onError(Error.CMD_NOT_AVAILABLE));
                return;
            }
            if (amount == null || !amount.matches("\\d{1,12}") || currencyCode == null || !currencyCode.matches("\\d{1,4}")) {
                post(l -> l.onError(Error.INPUT_INVALID_FORMAT));
                return;
            }
            if (cashbackAmount != null && cashbackAmount.matches("\\d+") && Long.parseLong(cashbackAmount) > 0) {
                post(l -> l.onError(Error.CASHBACK_NOT_SUPPORTED));
                return;
            }
            mAmount = Long.parseLong(amount);
            mCurrencyCode = Integer.parseInt(currencyCode);
            mTrade = Trade.WAITING_CARD;
            generation = mTradeGeneration;
        }
        post(l -> l.onRequestWaitingUser());
        handler().postDelayed(() -> presentCard(generation), CARDHOLDER_DELAY_MS);
    }

    /** The cardholder inserts the chip card, or swipes it when the trade allows only a swipe. */
    private void presentCard(int generation) {
        final SimulatedQposReader r = reader();
        boolean swipe;
        synchronized (this) {
            if (r == null || mTradeGeneration != generation || mTrade != Trade.WAITING_CARD) {
                return;
            }
            swipe = mCardTradeMode == CardTradeMode.ONLY_SWIPE_CARD;
            if (swipe) {
                endTrade();
            } else {
                mTrade = Trade.CARD_INSERTED;
                r.cardInSlot = true;
            }
        }
        if (swipe) {
            Hashtable<String, String> data = swipeData(r);
            post(l -> l.onDoTradeResult(DoTradeResult.MCR, data));
        } else {
            post(l -> l.onDoTradeResult(DoTradeResult.ICC, null));
        }
    }

    public void doEmvApp(EmvOption option) {
        if (readerOrError() == null) {
            return;
        }
        synchronized (this) {
            if (mTrade != Trade.CARD_INSERTED) {
                post(l -> l.onError(Error.CMD_NOT_AVAILABLE));
                return;
            }
            mTrade = Trade.WAITING_TIME;
        }
        post(l -> l.onRequestTime());
    }

    public void selectEmvApp(int index) {
        if (readerOrError() == null) {
            return;
        }
        synchronized (this) {
            if (mTrade != Trade.WAITING_APP_SELECTION) {
                post(l -> l.onError(Error.CMD_NOT_AVAILABLE));
                return;
            }
            if (index < 0 || index >= SimulatedQposCard.applications.size()) {
                post(l -> l.onError(Error.INPUT_OUT_OF_RANGE));
                return;
            }
            mTrade = Trade.ONLINE;
        }
        requestOnline(index);
    }

    public void cancelSelectEmvApp() {
        synchronized (this) {
            if (mTrade != Trade.WAITING_APP_SELECTION) {
                return;
            }
            endTrade();
        }
        post(l -> l.onRequestTransactionResult(TransactionResult.TERMINATED));
    }

    /** The card's request to go online in the application at this index (hex TLV), with the masked PAN (C4), the KSN (C0) and the track 2 data encrypted under the EMV key (C2). */
    private void requestOnline(int application) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        String tlv;
        synchronized (r) {
            tlv = r.card.requestOnline(application, mAmount, mCurrencyCode,
                    new SimpleDateFormat("yyMMdd", Locale.ROOT).format(mTerminalTime),
                    new SimpleDateFormat("HHmmss", Locale.ROOT).format(mTerminalTime))
                    + QposTlv.tlv("C4", SimulatedQposCard.maskedPanBcd())
                    + QposTlv.tlv("C0", SimulatedQposReader.nextKsn(r.emvKsn))
                    + QposTlv.tlv("C2", encrypt(r.emvIpek, SimulatedQposCard.track2()));
        }
        post(l -> l.onRequestDisplay(Display.PROCESSING));
        post(l -> l.onRequestOnlineProcess(tlv));
    }

    /**
     * The issuer's response (hex TLV with 8A or 91). The card completes the transaction:
     * onRequestBatchData with its final data, then APPROVED or DECLINED; then the reader asks for
     * the card to be removed, and the cardholder takes it.
     */
    public void sendOnlineProcessResult(String issuerResponseHex) {
        final SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        Map<String, String> response;
        try {
            response = QposTlv.parse(issuerResponseHex);
        } catch (IllegalArgumentException e) {
            response = new HashMap<>();
        }
        final int generation;
        String completion;
        synchronized (this) {
            if (mTrade != Trade.ONLINE) {
                post(l -> l.onError(Error.CMD_NOT_AVAILABLE));
                return;
            }
            synchronized (r) {
                completion = r.card.completeTransaction(response);
            }
            generation = mTradeGeneration;
            endTrade();
        }
        boolean approved = SimulatedQposCard.isApproval(completion);
        String batch = completion + QposTlv.tlv("C4", SimulatedQposCard.maskedPanBcd());
        post(l -> l.onRequestBatchData(batch));
        post(l -> l.onRequestTransactionResult(approved ? TransactionResult.APPROVED : TransactionResult.DECLINED));
        post(l -> l.onRequestDisplay(Display.REMOVE_CARD));
        handler().postDelayed(() -> {
            synchronized (this) {
                if (mTradeGeneration == generation + 1 && mTrade == Trade.IDLE) {
                    r.cardInSlot = false;
                }
            }
        }, CARD_REMOVAL_DELAY_MS);
    }

    /** Ends the trade in progress; the reader reports it cancelled. */
    public void cancelTrade() {
        if (readerOrError() == null) {
            return;
        }
        synchronized (this) {
            endTrade();
        }
        post(l -> l.onTradeCancelled());
    }

    /** Batch data of the last contactless trade ("tlv"); empty when the last trade was not contactless. */
    public Hashtable<String, String> getNFCBatchData() {
        return new Hashtable<>(mNfcBatchData);
    }

    public void isCardExist(int timeoutSeconds) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        boolean inSlot = r.cardInSlot;
        post(l -> l.onQposIsCardExist(inSlot));
    }

    /** PIN entry for a swiped card: the PIN block (ISO format 0) encrypted under the PIN key, and its KSN. */
    public void getPin(int encryptType, int keyIndex, int maxLength, String prompt, String maskedPan, String extra, int timeoutSeconds) {
        SimulatedQposReader r = readerOrError();
        if (r == null) {
            return;
        }
        String pan = maskedPan != null && maskedPan.matches("\\d{13,19}") ? maskedPan : SimulatedQposCard.PAN;
        if (CARDHOLDER_PIN.length() > maxLength) {
            post(l -> l.onError(Error.INPUT_OUT_OF_RANGE));
            return;
        }
        Hashtable<String, String> result = new Hashtable<>();
        synchronized (r) {
            result.put("pinKsn", SimulatedQposReader.nextKsn(r.pinKsn));
            result.put("pinBlock", QposTlv.toHex(CardCrypto.tdes(r.pinIpek, CardCrypto.pinBlock(CARDHOLDER_PIN, pan), true, false)));
        }
        post(l -> l.onReturnGetPinResult(result));
    }

    // ---- helpers ----

    private Hashtable<String, String> swipeData(SimulatedQposReader r) {
        Hashtable<String, String> data = new Hashtable<>();
        String track2 = SimulatedQposCard.track2();
        synchronized (r) {
            data.put("trackksn", SimulatedQposReader.nextKsn(r.trkKsn));
            data.put("encTrack2", encrypt(r.trkIpek, track2));
        }
        data.put("encTracks", data.get("encTrack2"));
        data.put("maskedPAN", SimulatedQposCard.maskedPan());
        data.put("expiryDate", SimulatedQposCard.EXPIRY);
        data.put("serviceCode", SimulatedQposCard.SERVICE_CODE);
        data.put("cardholderName", SimulatedQposCard.CARDHOLDER);
        data.put("formatID", "30");
        data.put("track1Length", "0");
        data.put("track2Length", String.valueOf(track2.length()));
        data.put("track3Length", "0");
        data.put("encTrack1", "");
        data.put("encTrack3", "");
        data.put("pinKsn", "");
        data.put("pinBlock", "");
        return data;
    }

    /** Triple-DES CBC of hex digits, padded with F to whole blocks. */
    private static String encrypt(byte[] key, String hexDigits) {
        StringBuilder padded = new StringBuilder(hexDigits);
        while (padded.length() % 16 != 0) {
            padded.append('F');
        }
        return QposTlv.toHex(CardCrypto.tdes(key, QposTlv.fromHex(padded.toString()), true, true));
    }

    private static String kcv16(byte[] key) {
        return CardCrypto.kcv(key) + "0000000000";
    }

    /** A 16-byte key whose check value matches the first 6 digits given; null if not. */
    private static byte[] keyOf(String keyHex, String kcvHex) {
        if (keyHex == null || kcvHex == null || kcvHex.length() < 6) {
            return null;
        }
        try {
            byte[] key = QposTlv.fromHex(keyHex);
            if (key.length != 16 || !CardCrypto.kcv(key).equalsIgnoreCase(kcvHex.substring(0, 6))) {
                return null;
            }
            return key;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] ksnOf(String ksnHex) {
        try {
            byte[] ksn = ksnHex == null ? null : QposTlv.fromHex(ksnHex);
            return ksn != null && ksn.length == 10 ? ksn : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The connected reader, or null when the link is down. */
    private synchronized SimulatedQposReader reader() {
        if (mReader == null || !mConnected) {
            return null;
        }
        return mReader;
    }

    /** The connected reader; when the link is down, null and COMM_ERROR is reported. */
    private SimulatedQposReader readerOrError() {
        SimulatedQposReader r = reader();
        if (r == null) {
            post(l -> l.onError(Error.COMM_ERROR));
        }
        return r;
    }

    /** Must hold the lock. */
    private void endTrade() {
        mTrade = Trade.IDLE;
        mTradeGeneration++;
        if (mReader != null) {
            mReader.card.reset();
        }
    }

    private interface Callback {
        void call(QPOSServiceListener listener);
    }

    private synchronized Handler handler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    private void post(Callback callback) {
        final QPOSServiceListener listener;
        synchronized (this) {
            listener = mListener;
        }
        if (listener != null) {
            handler().post(() -> callback.call(listener));
        }
    }
}
