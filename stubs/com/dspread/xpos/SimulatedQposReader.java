// Stand-in for the DSPREAD QPOS reader SDK (com.dspread.xpos; not served here): only what this app calls, backed by a simulated reader in memory.
package com.dspread.xpos;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state of one simulated QPOS reader, kept per Bluetooth address for as long as the process
 * runs: its keys, settings, EMV configuration, screen and the card in its slot.
 */
final class SimulatedQposReader {

    private static final Map<String, SimulatedQposReader> READERS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    final String address;
    final String name;
    final SimulatedQposCard card = new SimulatedQposCard();

    byte[] tmk = random(16);
    /** DUKPT initial keys and key serial numbers for track data, EMV data and PIN. */
    byte[] trkIpek = random(16);
    byte[] emvIpek = random(16);
    byte[] pinIpek = random(16);
    byte[] trkKsn = ksn();
    byte[] emvKsn = ksn();
    byte[] pinKsn = ksn();

    /** Terminal ID of the EMV application configuration (tag 9F1C, hex), which the app reads as its version. */
    String emvConfigVersionHex = QposTlv.toHex("NG-370".getBytes());
    boolean buzzerOn = true;
    int shutdownTimeSeconds = 3600;
    int batteryPercentage = 88;
    String firmwareVersion = "4.40.3.73";
    String hardwareVersion = "A27C_P1";
    String bootloaderVersion = "3.1";

    boolean cardInSlot;
    String display = "";
    /** Bumped whenever a timed screen or cardholder action must not happen any more. */
    int displayGeneration;

    private SimulatedQposReader(String address, String name) {
        this.address = address;
        this.name = name;
    }

    static synchronized SimulatedQposReader forAddress(String address, String name) {
        String key = address.toUpperCase(Locale.ROOT);
        SimulatedQposReader reader = READERS.get(key);
        if (reader == null) {
            reader = new SimulatedQposReader(address, name);
            READERS.put(key, reader);
        }
        return reader;
    }

    /** The 20-digit POS ID; it ends with the serial number in the reader's Bluetooth name. */
    String posId() {
        String serial = "";
        if (name != null) {
            Matcher m = Pattern.compile("(\\d+)$").matcher(name);
            if (m.find()) {
                serial = m.group(1);
            }
        }
        if (serial.isEmpty()) {
            serial = String.valueOf(Math.abs((long) address.hashCode()) % 10_000_000L);
        }
        String base = "27000210218080000000";
        String tail = serial.length() > 20 ? serial.substring(serial.length() - 20) : serial;
        return base.substring(0, 20 - tail.length()) + tail;
    }

    /** Next key serial number for one DUKPT key: the counter in the last 21 bits goes up by one. */
    static String nextKsn(byte[] ksn) {
        for (int i = ksn.length - 1; i >= 0; i--) {
            ksn[i]++;
            if (ksn[i] != 0) {
                break;
            }
        }
        return QposTlv.toHex(ksn);
    }

    private static byte[] random(int size) {
        byte[] b = new byte[size];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] ksn() {
        byte[] k = random(10);
        k[7] &= (byte) 0xE0;
        k[8] = 0;
        k[9] = 0;
        return k;
    }
}
