// Stand-in for the core API: what CoreApiInterface calls (device and reader links, tracking,
// transaction approved/failure reports on the client and integration routes, log upload, user
// session, RKI success, transaction token) and what the shared layer's Retrofit services call
// (login, reader allocation, receipts, refund authorisation, tracking). Part of the API stand-in
// server, see ApiStandIn. Logins register an account on first use (a later login must give the same
// password); any other X-Auth-Token or SDK integration token gets a session of its own.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.iq80.snappy.Snappy;

import stubs.server.ApiStandIn.Fail;
import stubs.server.ApiStandIn.Reply;
import stubs.server.ApiStandIn.Req;
import stubs.server.StandInStore.Charge;
import stubs.server.StandInStore.Session;

import static stubs.server.PaymentsApi.obj;
import static stubs.server.PaymentsApi.str;

final class CoreApi {

    private final StandInStore store;

    CoreApi(StandInStore store) {
        this.store = store;
    }

    void register(ApiStandIn s) {
        // CoreApiInterface
        s.route("POST", "/api/client/v2/hardwareDevices/", this::linkDevice);
        s.route("POST", "/api/client/v2/readers/connectedToReader/", this::connectedToReader);
        s.route("POST", "/api/common/v2/tracking/event/", this::track);
        s.route("POST", "/api/client/v2/transactions/{uuid}/failure", r -> report(r, "failure", "client"));
        s.route("POST", "/api/integration/v1/transactions/{uuid}/failure", r -> report(r, "failure", "integration"));
        s.route("POST", "/api/client/v2/transactions/{uuid}/approved", r -> report(r, "approved", "client"));
        s.route("POST", "/api/integration/v1/transactions/{uuid}/approved", r -> report(r, "approved", "integration"));
        s.route("POST", "/api/client/v2/logs/", this::logs);
        s.route("GET", "/api/client/v1/user/session", this::userSession);
        s.route("POST", "/api/client/v2/terminal/rkiSuccess", this::rkiSuccess);
        s.route("POST", "/api/client/v2/ono/transactionToken", this::transactionToken);
        // shared layer
        s.route("POST", "/api/integration/v1/user/login", this::login);
        s.route("POST", "/api/client/v1/readers/autoAllocate", this::autoAllocate);
        s.route("GET", "/api/client/v1/readers/allocated/", this::allocatedReaders);
        s.route("POST", "/api/integration/v1/transactions/refund/{id}", this::refund);
        s.route("POST", "/api/common/v1/tracking/event/", this::track);
        s.route("POST", "/api/client/v1/transactions/{id}/sendReceipt", this::sendReceipt);
        s.route("GET", "/api/client/v2/transactions/{uuid}/receiptInfo", this::receiptInfo);
        s.route("GET", "/api/common/v1/receipts/{uuid}/", this::receiptHtml);
    }

    /** The session of an X-Auth-Token, or of an SDK integration secret and token. */
    private Session session(Req r) {
        String token = r.header("X-Auth-Token");
        if (token == null) {
            String secret = r.header("SDK-Integration-Secret");
            token = r.header("SDK-Integration-Token");
            if (secret == null || token == null) {
                throw new Fail(401, "X-Auth-Token or SDK-Integration-Secret and SDK-Integration-Token are required");
            }
            for (StandInStore.Account a : store.accounts.values()) {
                if (a.apiToken.equals(token) && !a.secret.equals(secret)) {
                    throw new Fail(401, "The integration secret does not match the token");
                }
            }
        }
        return store.session(token);
    }

    // ---- CoreApiInterface

    private Reply linkDevice(Req r) {
        Session s = session(r);
        String device = r.header("X-OnoSdk-Instance-ID");
        if (device == null) {
            throw new Fail(400, "X-OnoSdk-Instance-ID is required to link a device");
        }
        boolean added = s.linkedDevices.add(device);
        return Reply.ok("Device " + device + (added ? " linked to" : " already linked to") + " business " + s.businessUUID
                + " (" + s.linkedDevices.size() + " devices)", null);
    }

    private Reply connectedToReader(Req r) {
        Session s = session(r);
        String device = r.header("X-OnoSdk-Instance-ID");
        List<String> connections = store.readerConnections.computeIfAbsent(s.businessUUID, k -> new ArrayList<>());
        connections.add(device == null ? "unknown device" : device);
        return Reply.ok("Reader connection " + connections.size() + " recorded for business " + s.businessUUID, null);
    }

    private Reply track(Req r) {
        Session s = session(r);
        JsonObject b = r.json();
        String name = str(b, "name");
        if (name == null) {
            throw new Fail(400, "Event name is required");
        }
        return Reply.ok("Tracked " + name + " for business " + s.businessUUID, null);
    }

    private Reply report(Req r, String outcome, String route) {
        session(r);
        String uuid = r.param(0);
        String correlationId = r.header("X-Correlation-ID");
        JsonElement debugInfo = r.jsonElement();
        String before = null;
        for (StandInStore.Report earlier : store.reports) {
            if (earlier.transactionUUID.equals(uuid)) {
                before = earlier.outcome;
            }
        }
        store.reports.add(new StandInStore.Report(uuid, outcome, route, correlationId, debugInfo));
        Charge c = store.chargeByEitherId(null, uuid);
        return Reply.ok("Transaction " + uuid + " recorded as " + outcome
                + (before == null ? "" : " (reported as " + before + " before)")
                + (c == null ? " (no charge on the payments side)" : " (charge " + c.chargeResult + ")"), null);
    }

    /** Multipart log upload: the compressedLog part is Snappy data holding one log row a line. */
    private Reply logs(Req r) {
        session(r);
        String contentType = r.header("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Fail(400, "Expected a multipart body");
        }
        String boundary = contentType.substring(at + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] part = multipartPart(r.body, boundary, "compressedLog");
        if (part == null) {
            throw new Fail(400, "No compressedLog part");
        }
        String sourceUUID = r.query.get("sourceUUID");
        if (sourceUUID == null || sourceUUID.isBlank()) {
            throw new Fail(400, "sourceUUID is required");
        }
        String text;
        try {
            text = new String(Snappy.uncompress(part, 0, part.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail(400, "compressedLog is not Snappy data: " + e.getMessage());
        }
        List<String> rows = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) {
                rows.add(line);
            }
        }
        Map<String, String> query = new LinkedHashMap<>(r.query);
        StandInStore.LogUpload target = null;
        if (Boolean.parseBoolean(query.get("append"))) {
            for (StandInStore.LogUpload u : store.logUploads) {
                if (sourceUUID.equals(u.query.get("sourceUUID"))) {
                    target = u;
                }
            }
        }
        if (target == null) {
            target = new StandInStore.LogUpload(query, new ArrayList<>());
            store.logUploads.add(target);
        } else {
            target.query.put("endDate", query.get("endDate"));
        }
        target.rows.addAll(rows);
        return Reply.ok("Stored " + rows.size() + " log rows for " + sourceUUID + " (" + target.rows.size() + " in all)", null);
    }

    private static byte[] multipartPart(byte[] body, String boundary, String name) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length;
            int dataStart = indexOf(body, headerEnd, headersStart);
            if (dataStart < 0) {
                return null;
            }
            String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.ISO_8859_1);
            dataStart += headerEnd.length;
            int next = indexOf(body, delimiter, dataStart);
            if (next < 0) {
                return null;
            }
            if (headers.contains("name=\"" + name + "\"")) {
                int dataEnd = next - 2; // the CRLF before the delimiter
                return Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Reply userSession(Req r) {
        Session s = session(r);
        JsonArray features = new JsonArray();
        for (JsonObject f : s.features) {
            JsonObject copy = f.deepCopy();
            if (!copy.has("businessUUID")) {
                copy.addProperty("businessUUID", s.businessUUID);
            }
            features.add(copy);
        }
        JsonObject data = new JsonObject();
        data.addProperty("businessUUID", s.businessUUID);
        data.addProperty("onoMerchantId", s.onoMerchantId);
        data.add("features", features);
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok("Session of business " + s.businessUUID, f);
    }

    private Reply rkiSuccess(Req r) {
        session(r);
        String serial = str(r.json(), "serialNumber");
        if (serial == null) {
            throw new Fail(400, "serialNumber is required");
        }
        boolean first = store.rkiDone.add(serial);
        return Reply.ok("Key injection " + (first ? "recorded" : "already recorded") + " for terminal " + serial, null);
    }

    private Reply transactionToken(Req r) {
        Session s = session(r);
        String token = "ott_" + CardData.derive(32, "transactionToken", s.token, Long.toString(store.next())).toLowerCase(Locale.ROOT);
        store.transactionTokens.put(token, s.onoMerchantId);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("onoMerchantId", s.onoMerchantId);
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok("Transaction token issued for merchant " + s.onoMerchantId, f);
    }

    // ---- shared layer

    private Reply login(Req r) {
        JsonObject b = r.json();
        String email = str(b, "email");
        String mobile = str(b, "mobileNumber");
        String password = str(b, "password");
        String secret = str(b, "secret");
        if ((email == null && mobile == null) || password == null || secret == null) {
            throw new Fail(400, "email or mobileNumber, password and secret are required");
        }
        if (email != null && !email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new Fail(400, "Invalid email address " + email);
        }
        String login = email != null ? email.toLowerCase(Locale.ROOT) : mobile.replaceAll("[^0-9+]", "");
        StandInStore.Account account = store.accounts.get(login);
        if (account == null) {
            account = new StandInStore.Account(login, password, secret);
            store.accounts.put(login, account);
        } else if (!account.passwordMatches(password)) {
            throw new Fail(401, "Invalid credentials");
        } else if (!account.secret.equals(secret)) {
            throw new Fail(401, "Unknown integration secret");
        }
        store.sessions.remove(account.apiToken);
        store.session(account.apiToken);
        JsonObject integrator = new JsonObject();
        integrator.addProperty("name", account.integratorName);
        integrator.addProperty("uuid", account.integratorUUID);
        JsonObject data = new JsonObject();
        data.addProperty("apiToken", account.apiToken);
        data.addProperty("onoMerchantID", account.onoMerchantId);
        data.add("integrator", integrator);
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok("Logged in as " + login, f);
    }

    private Reply autoAllocate(Req r) {
        Session s = session(r);
        JsonObject b = r.json();
        String serial = str(b, "serialNumber");
        String merchant = str(b, "onoMerchantId");
        if (serial == null || merchant == null) {
            throw new Fail(400, "serialNumber and onoMerchantId are required");
        }
        StandInStore.Reader existing = store.readers.get(serial);
        boolean allocated;
        String message;
        if (existing == null) {
            StandInStore.Reader reader = new StandInStore.Reader(serial, merchant, str(b, "deviceIdentifier"), str(b, "hardwareDeviceType"));
            String[] mm = readerKind(serial);
            reader.manufacturer = mm[0];
            reader.model = mm[1];
            store.readers.put(serial, reader);
            allocated = true;
            message = "Reader " + serial + " allocated to merchant " + merchant;
        } else {
            allocated = existing.onoMerchantId.equals(merchant);
            message = "Reader " + serial + (allocated ? " was already allocated to merchant " : " belongs to another merchant than ") + merchant;
        }
        JsonObject data = new JsonObject();
        data.addProperty("terminalAllocated", allocated);
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok(message + " (session of business " + s.businessUUID + ")", f);
    }

    /** Manufacturer and model from the serial number's form (Miura "nnn-nnnnnnn", Datecs "NEO…", else QPOS). */
    private static String[] readerKind(String serial) {
        String s = serial.toUpperCase(Locale.ROOT);
        if (s.matches("\\d{3}-\\d+")) {
            return new String[]{"MIURA", s.startsWith("010") ? "M010" : "SHUTTLE"};
        }
        if (s.startsWith("NEO") || s.startsWith("DATECS") || s.startsWith("BP")) {
            return new String[]{"DATECS", "BLUE_PAD55"};
        }
        return new String[]{"DSPREAD", s.contains("MINI") ? "QPOS_MINI" : "QPOS"};
    }

    private Reply allocatedReaders(Req r) {
        Session s = session(r);
        JsonArray list = new JsonArray();
        for (StandInStore.Reader reader : store.readers.values()) {
            if (reader.onoMerchantId.equals(s.onoMerchantId)) {
                JsonObject o = new JsonObject();
                o.addProperty("manufacturer", reader.manufacturer);
                o.addProperty("model", reader.model);
                o.addProperty("serialNumber", reader.serialNumber);
                list.add(o);
            }
        }
        JsonObject data = new JsonObject();
        data.add("readers", list);
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok(list.size() + " readers allocated to merchant " + s.onoMerchantId, f);
    }

    /**
     * Refund authorisation: the staff login must be a known account with its password, the
     * transaction must be an approved charge, and the amount (the whole remaining amount when none
     * is given) must not exceed what is left to refund.
     */
    private Reply refund(Req r) {
        session(r);
        JsonObject b = r.json();
        String email = str(b, "email");
        String password = str(b, "password");
        if (email == null || password == null) {
            throw new Fail(400, "email and password are required");
        }
        StandInStore.Account account = store.accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null || !account.passwordMatches(password)) {
            throw new Fail(401, "Invalid credentials");
        }
        Charge c = store.chargeByEitherId(null, r.param(0));
        if (c == null || c.refund) {
            throw new Fail(404, "No transaction " + r.param(0));
        }
        if (!"approved".equals(c.chargeResult) && !"approved_confirmed".equals(c.chargeResult)) {
            throw new Fail(409, "Transaction " + r.param(0) + " is " + c.chargeResult + " and cannot be refunded");
        }
        long left = c.amountInCents - c.refundedInCents;
        long amount = b.has("amountInCents") && !b.get("amountInCents").isJsonNull() ? b.get("amountInCents").getAsLong() : left;
        if (amount <= 0 || amount > left) {
            throw new Fail(400, "Refund amount must be between 1 and " + left + " cents");
        }
        c.refundedInCents += amount;
        JsonObject original = new JsonObject();
        original.addProperty("amount", amount / 100);
        original.addProperty("clientTransactionUUID", c.clientTransactionId);
        original.addProperty("currency", c.currency.toUpperCase(Locale.ROOT));
        original.addProperty("paymentMethod", c.paymentMethod);
        JsonObject data = new JsonObject();
        data.add("originalTransaction", original);
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok("Refund of " + amount + " cents authorised for " + c.clientTransactionId, f);
    }

    private Reply sendReceipt(Req r) {
        session(r);
        JsonObject b = r.json();
        Charge c = store.chargeByEitherId(null, r.param(0));
        if (c == null) {
            throw new Fail(404, "No transaction " + r.param(0));
        }
        String type = str(b, "type");
        String destination = str(b, "destination");
        if (type == null || destination == null) {
            throw new Fail(400, "type and destination are required");
        }
        boolean valid = type.toLowerCase(Locale.ROOT).contains("mail") ? destination.matches("[^@\\s]+@[^@\\s]+")
                : destination.replaceAll("[\\s()-]", "").matches("\\+?\\d{7,15}");
        if (!valid) {
            throw new Fail(400, "Invalid " + type + " destination " + destination);
        }
        JsonObject sent = b.deepCopy();
        c.receiptsSent.add(sent);
        JsonObject data = new JsonObject();
        data.addProperty("receiptSent", true);
        data.addProperty("message", "Receipt " + c.receiptsSent.size() + " for " + c.clientTransactionId + " sent by " + type + " to " + destination);
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok("Receipt sent", f);
    }

    private Charge receiptCharge(Req r) {
        session(r);
        Charge c = store.chargeByEitherId(null, r.param(0));
        if (c == null) {
            throw new Fail(404, "No transaction " + r.param(0));
        }
        return c;
    }

    /** CoreTransactionLookupResult: payment type, signature and the receipt fields (OnoReceiptInfo). */
    private Reply receiptInfo(Req r) {
        Charge c = receiptCharge(r);
        JsonObject data = new JsonObject();
        data.addProperty("paymentType", c.paymentMethod.toUpperCase(Locale.ROOT));
        data.addProperty("signature", c.signature == null ? "" : c.signature);
        data.add("receiptInfo", receiptFields(c));
        JsonObject o = new JsonObject();
        o.add("data", data);
        return Reply.json(200, o);
    }

    private JsonObject receiptFields(Charge c) {
        JsonObject ri = new JsonObject();
        long tip = 0;
        JsonObject metadata = obj(c.requestBody, "metadata");
        if (metadata != null) {
            for (Map.Entry<String, JsonElement> e : metadata.entrySet()) {
                if (e.getKey().toLowerCase(Locale.ROOT).contains("tip") && e.getValue().isJsonPrimitive()
                        && e.getValue().getAsJsonPrimitive().isNumber()) {
                    tip = e.getValue().getAsLong();
                }
            }
        }
        ri.addProperty("amountInCents", c.amountInCents - tip);
        ri.addProperty("paidInCents", c.amountInCents);
        ri.addProperty("tipInCents", tip);
        ri.addProperty("type", c.paymentMethod.toUpperCase(Locale.ROOT));
        ri.addProperty("state", state(c.chargeResult));
        ri.addProperty("paymentScheme", c.scheme);
        ri.addProperty("maskedAccountNumber", c.pan);
        ri.addProperty("expiryYear", c.expiryYear);
        ri.addProperty("expiryMonth", c.expiryMonth);
        ri.addProperty("authorizationCode", c.isoResponseCode);
        ri.addProperty("transactionIdentifier", c.transactionId);
        ri.addProperty("authorizationIdentifier", c.authorizationId);
        ri.addProperty("merchantIdentifier", c.clearingMerchantId);
        ri.addProperty("terminalIdentifier", c.clearingTerminalId);
        ri.addProperty("entryMode", entryMode(c.panEntryMode));
        ri.addProperty("applicationIdentifier", c.applicationId);
        ri.addProperty("cardholderVerificationResult", c.cardholderVerificationMethod == null ? null
                : c.cardholderVerificationMethod == 0x1E ? "Signature" : c.cardholderVerificationMethod == 0x1F ? "No CVM"
                : c.cardholderVerificationMethod == 0x02 || c.cardholderVerificationMethod == 0x01 ? "PIN" : "Other");
        ri.addProperty("retrievalReferenceNumber", c.rrn);
        ri.addProperty("printForMerchantAndCustomer", true);
        ri.addProperty("requiresSignature", Boolean.TRUE.equals(c.signatureRequired));
        ri.addProperty("statusText", c.chargeResultMessage);
        ri.addProperty("signatureText", c.signature != null ? "SIGNED ON GLASS"
                : Boolean.TRUE.equals(c.signatureRequired) ? "SIGN ON THE PAPER RECEIPT" : "NOT REQUIRED");
        ri.addProperty("transactionTime", c.transactionTime);
        ri.addProperty("applicationName", c.applicationName);
        ri.addProperty("currency", c.currency.toUpperCase(Locale.ROOT));
        return ri;
    }

    private static String state(String chargeResult) {
        switch (chargeResult) {
            case "approved_confirmed": return "APPROVED";
            case "cancelled":
            case "reversed": return "ABORTED";
            case "approved": return "PROCESSING";
            case "pending": return "PROCESSING";
            case "declined": return "DECLINED";
            default: return "ERROR";
        }
    }

    /** PanEntryMode constant names by their codes. */
    private static String entryMode(Integer code) {
        if (code == null) {
            return "UNKNOWN_PAN_ENTRY_MODE";
        }
        switch (code) {
            case 1: return "MANUAL";
            case 2: return "MAGNETIC_STRIPE";
            case 3: return "BAR_CODE";
            case 4: return "OCR";
            case 5: return "CHIP_WITH_CVV";
            case 7: return "CONTACTLESS_ICC";
            case 90: return "MAGNETIC_STRIPE_WITH_CVV";
            case 91: return "CONTACTLESS_MAGNETIC_STRIPE";
            case 95: return "CHIP_WITHOUT_CVV";
            case 99: return "SAME_AS_ORIGINAL_TRANSACTION";
            default: return "UNKNOWN_PAN_ENTRY_MODE";
        }
    }

    /** HtmlReceiptResponse: data.receipt holds a printable HTML receipt of the stored charge. */
    private Reply receiptHtml(Req r) {
        Charge c = receiptCharge(r);
        JsonObject ri = receiptFields(c);
        StringBuilder html = new StringBuilder();
        html.append("<html><body><h2>").append(c.refund ? "Refund" : "Sale").append("</h2><table>");
        row(html, "Amount", PaymentsApi.displayAmount(c.amountInCents, c.currency));
        row(html, "State", ri.get("state").getAsString());
        row(html, "Time", c.transactionTime);
        row(html, "Card", c.pan);
        row(html, "Scheme", c.scheme);
        row(html, "Application", c.applicationName);
        row(html, "AID", c.applicationId);
        row(html, "Auth code", c.authorizationId);
        row(html, "RRN", c.rrn);
        row(html, "Transaction", c.transactionId);
        row(html, "Reference", c.clientTransactionId);
        row(html, "Cardholder verification", ri.get("signatureText").getAsString());
        if (r.flag("printable")) {
            html.append("</table><p>Merchant and customer copy</p></body></html>");
        } else {
            html.append("</table></body></html>");
        }
        JsonObject data = new JsonObject();
        data.addProperty("receipt", html.toString());
        JsonObject f = new JsonObject();
        f.add("data", data);
        return Reply.ok("Receipt for " + c.clientTransactionId, f);
    }

    private static void row(StringBuilder html, String label, String value) {
        if (value != null) {
            html.append("<tr><td>").append(label).append("</td><td>")
                    .append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</td></tr>");
        }
    }
}
