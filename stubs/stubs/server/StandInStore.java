// Stand-in for the data the payments API and the core API keep on their side (accounts, sessions,
// transaction tokens, charges, readers, reports, logs, keys). Part of the API
// stand-in server, see ApiStandIn. Everything lives in memory for the life of the server.
package stubs.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class StandInStore {

    /** A login of the shared layer (email or mobile number), with what the core derives from it. */
    public static final class Account {
        public final String login;
        final String passwordDigest;
        public final String secret;
        public final String apiToken;
        public final String businessUUID;
        public final String onoMerchantId;
        public final String integratorName;
        public final String integratorUUID;

        Account(String login, String password, String secret) {
            this.login = login;
            this.passwordDigest = CardData.derive(64, "password", login, password);
            this.secret = secret;
            this.apiToken = "tok_" + CardData.derive(40, "apiToken", login, secret).toLowerCase();
            this.businessUUID = uuid("business", login);
            this.onoMerchantId = "M" + CardData.derive(15, "merchant", login);
            this.integratorName = "integrator-" + CardData.derive(8, "integrator", secret).toLowerCase();
            this.integratorUUID = uuid("integrator", secret);
        }

        boolean passwordMatches(String password) {
            return passwordDigest.equals(CardData.derive(64, "password", login, password));
        }
    }

    /** Who a core/shared-layer request acts for: from a token the login issued, or any other token. */
    public static final class Session {
        public final String token;
        public final String businessUUID;
        public final String onoMerchantId;
        public final Account account;
        public final Set<String> linkedDevices = new LinkedHashSet<>();
        public final List<JsonObject> features = new ArrayList<>();

        Session(String token, Account account) {
            this.token = token;
            this.account = account;
            this.businessUUID = account != null ? account.businessUUID : uuid("business", token);
            this.onoMerchantId = account != null ? account.onoMerchantId : "M" + CardData.derive(15, "merchant", token);
        }
    }

    /** A charge (or refund) posted to the payments API. */
    public static final class Charge {
        public final String transactionId;
        public final String clientTransactionId;
        public final String merchantId;
        public final long amountInCents;
        public final String currency;
        public final String paymentMethod;
        public final boolean refund;
        public final String transactionTime;
        public final JsonObject requestBody;
        public String chargeResult;
        public String chargeResultMessage;
        public String errorMessage;
        public String isoResponseCode;
        // card
        public String pan;
        public String bin;
        public String cardholderName;
        public String expiryYear;
        public String expiryMonth;
        public Integer panEntryMode;
        public Integer cardholderVerificationMethod;
        public String applicationId;
        public String applicationName;
        public String scheme;
        public String cryptogram;
        public String terminalVerificationResult;
        public String issuerResponseData;
        public Boolean signatureRequired;
        public String rrn;
        public String authorizationId;
        public String clearingMerchantId;
        public String clearingTerminalId;
        public String terminalSerialNumber;
        public String terminalModel;
        // masterpass
        public String qrCode;
        public int polls;
        // after authorisation
        public String finalizationTlv;
        public String signature;
        public long refundedInCents;
        public final List<JsonObject> receiptsSent = new ArrayList<>();

        Charge(String transactionId, String clientTransactionId, String merchantId, long amountInCents,
               String currency, String paymentMethod, boolean refund, String transactionTime, JsonObject requestBody) {
            this.transactionId = transactionId;
            this.clientTransactionId = clientTransactionId;
            this.merchantId = merchantId;
            this.amountInCents = amountInCents;
            this.currency = currency;
            this.paymentMethod = paymentMethod;
            this.refund = refund;
            this.transactionTime = transactionTime;
            this.requestBody = requestBody;
        }
    }

    /** One upload to the core's log endpoint, with its query and the decompressed rows. */
    public static final class LogUpload {
        public final Map<String, String> query;
        public final List<String> rows;

        LogUpload(Map<String, String> query, List<String> rows) {
            this.query = query;
            this.rows = rows;
        }
    }

    /** A transaction outcome reported to the core (approved or failure, client or integration route). */
    public static final class Report {
        public final String transactionUUID;
        public final String outcome;
        public final String route;
        public final String correlationId;
        public final JsonElement debugInfo;

        Report(String transactionUUID, String outcome, String route, String correlationId, JsonElement debugInfo) {
            this.transactionUUID = transactionUUID;
            this.outcome = outcome;
            this.route = route;
            this.correlationId = correlationId;
            this.debugInfo = debugInfo;
        }
    }

    /** A reader allocated to a merchant. */
    public static final class Reader {
        public final String serialNumber;
        public final String onoMerchantId;
        public final String deviceIdentifier;
        public final String hardwareDeviceType;
        public String manufacturer;
        public String model;

        Reader(String serialNumber, String onoMerchantId, String deviceIdentifier, String hardwareDeviceType) {
            this.serialNumber = serialNumber;
            this.onoMerchantId = onoMerchantId;
            this.deviceIdentifier = deviceIdentifier;
            this.hardwareDeviceType = hardwareDeviceType;
        }
    }

    /** One request the server answered. */
    public static final class Exchange {
        public final String method;
        public final String path;
        public final int status;

        Exchange(String method, String path, int status) {
            this.method = method;
            this.path = path;
            this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + path + " -> " + status;
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    /** transaction token to the merchant it was issued for */
    final Map<String, String> transactionTokens = new LinkedHashMap<>();
    final Map<String, Charge> charges = new LinkedHashMap<>();
    final Map<String, Reader> readers = new LinkedHashMap<>();
    final Map<String, List<String>> readerConnections = new LinkedHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final List<LogUpload> logUploads = new ArrayList<>();
    final Set<String> rkiDone = new LinkedHashSet<>();
    final Map<String, JsonObject> rkiIssued = new LinkedHashMap<>();
    final List<Exchange> exchanges = new ArrayList<>();
    private final AtomicLong sequence = new AtomicLong();

    long next() {
        return sequence.incrementAndGet();
    }

    static String uuid(String... parts) {
        String h = CardData.derive(32, parts).toLowerCase();
        return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-"
                + h.substring(16, 20) + "-" + h.substring(20, 32);
    }

    Session session(String token) {
        return sessions.computeIfAbsent(token, t -> {
            Account owner = null;
            for (Account a : accounts.values()) {
                if (a.apiToken.equals(t)) {
                    owner = a;
                }
            }
            return new Session(t, owner);
        });
    }

    Charge chargeById(String merchantId, String transactionId) {
        Charge c = charges.get(transactionId);
        return c != null && (merchantId == null || c.merchantId.equals(merchantId)) ? c : null;
    }

    /** The latest charge (not refund, unless only refunds match) with this client transaction id. */
    Charge chargeByClientId(String merchantId, String clientTransactionId) {
        Charge found = null;
        for (Charge c : charges.values()) {
            if (c.clientTransactionId.equals(clientTransactionId)
                    && (merchantId == null || c.merchantId.equals(merchantId))
                    && (found == null || found.refund || !c.refund)) {
                found = c;
            }
        }
        return found;
    }

    Charge chargeByEitherId(String merchantId, String id) {
        Charge c = chargeById(merchantId, id);
        return c != null ? c : chargeByClientId(merchantId, id);
    }

    // Read access for tests and the README example.

    public synchronized List<Charge> charges() {
        return new ArrayList<>(charges.values());
    }

    public synchronized Charge charge(String clientTransactionId) {
        return chargeByClientId(null, clientTransactionId);
    }

    public synchronized List<LogUpload> logUploads() {
        return new ArrayList<>(logUploads);
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized List<Exchange> exchanges() {
        return new ArrayList<>(exchanges);
    }

    public synchronized Map<String, String> transactionTokens() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(transactionTokens));
    }

    /** Sets the feature flags the user session reports for a business. */
    public synchronized void setFeatures(String token, List<JsonObject> features) {
        Session s = session(token);
        s.features.clear();
        s.features.addAll(features);
    }
}
