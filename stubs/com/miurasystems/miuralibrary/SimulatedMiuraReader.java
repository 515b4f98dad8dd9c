// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The state of one simulated reader, kept per Bluetooth address for as long as the process runs
 * (its files, keys, software versions and the card in its slot), and the thread its unsolicited
 * events come from.
 */
final class SimulatedMiuraReader {

    /** How long the simulated cardholder takes to present the card. */
    static final long CARDHOLDER_DELAY_MS = 300;
    /** How long a hard reset keeps the reader away. */
    static final long REBOOT_MS = 3000;

    private static final Map<String, SimulatedMiuraReader> READERS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ScheduledExecutorService EVENTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "miura-reader-events");
        t.setDaemon(true);
        return t;
    });

    final String address;
    final String name;
    final SimulatedCard card = new SimulatedCard();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> configuration = new LinkedHashMap<>();
    final byte[] pinKey = new byte[16];
    final byte[] dataKey = new byte[16];
    byte[] initialKsn = new byte[8];
    int ksnCounter;

    String osType = "M000-OS";
    String osVersion = "9-5";
    String mpiType = "M000-MPI";
    String mpiVersion = "1-58";

    boolean p2peInitialised;
    boolean pinReady = true;
    boolean sredReady = true;
    int batteryLevel = 87;

    boolean cardInSlot;
    boolean cardEventsEnabled;
    /** Bumped whenever a pending cardholder action must not happen any more. */
    int cardholderGeneration;
    boolean keypadEnabled;
    String displayedText = "";
    String selectedFile;
    long rebootingUntil;

    private SimulatedMiuraReader(String address, String name) {
        this.address = address;
        this.name = name;
        RANDOM.nextBytes(pinKey);
        RANDOM.nextBytes(dataKey);
        RANDOM.nextBytes(initialKsn);
        initialKsn[7] &= (byte) 0xE0;
        configuration.put("emv.cfg", "ONO-1.0.0");
        configuration.put("contactless.cfg", "ONO-1.0.0");
        configuration.put("capkeys.cfg", "ONO-1.0.0");
        configuration.put("prompts.txt", "ONO-1.0.0");
        configuration.put("MPI-Dynamic.cfg", "ONO-1.0.0");
        configuration.put("TRMDOL.CFG", "ONO-1.0.0");
    }

    static synchronized SimulatedMiuraReader forAddress(String address, String name) {
        String key = address != null ? address.toUpperCase(Locale.ROOT) : "";
        SimulatedMiuraReader reader = READERS.get(key);
        if (reader == null) {
            reader = new SimulatedMiuraReader(address, name);
            READERS.put(key, reader);
        }
        return reader;
    }

    static void later(long delayMillis, Runnable event) {
        EVENTS.schedule(event, delayMillis, TimeUnit.MILLISECONDS);
    }

    boolean isRebooting() {
        return System.currentTimeMillis() < rebootingUntil;
    }

    /** Serial number: the digits the Bluetooth name ends with, else the end of the address. */
    String serialNumber() {
        if (name != null) {
            Matcher m = Pattern.compile("(\\d+)$").matcher(name);
            if (m.find()) {
                return m.group(1);
            }
        }
        String a = address != null ? address.replace(":", "") : "000000";
        return a.substring(Math.max(0, a.length() - 6));
    }

    /** Hardware name; the "lite" readers are the M006, the others the M010. */
    String hardware() {
        return name != null && name.toLowerCase(Locale.ROOT).contains("lite") ? "M006-RevB" : "M010-RevA";
    }

    /** Next DUKPT-style key serial number: the initial KSN with a transaction counter in its last bits. */
    byte[] nextKsn() {
        ksnCounter++;
        byte[] ksn = new byte[10];
        ksn[0] = (byte) 0xFF;
        ksn[1] = (byte) 0xFF;
        System.arraycopy(initialKsn, 0, ksn, 2, 8);
        ksn[7] |= (byte) ((ksnCounter >> 16) & 0x1F);
        ksn[8] = (byte) (ksnCounter >> 8);
        ksn[9] = (byte) ksnCounter;
        return ksn;
    }

    /**
     * Installs the update packages streamed to the reader (files ending .tar.gz) on reboot. A
     * package named like "M000-MPI-V1-60.tar.gz" sets the MPI version to 1-60.
     */
    void installUpdates() {
        Pattern mpi = Pattern.compile("M000-(TEST)?MPI-V(\\d+-\\d+)\\.tar\\.gz");
        for (String file : files.keySet().toArray(new String[0])) {
            if (!file.endsWith(".tar.gz")) {
                continue;
            }
            Matcher m = mpi.matcher(file);
            if (m.matches()) {
                mpiVersion = m.group(2);
            }
            files.remove(file);
        }
    }
}
