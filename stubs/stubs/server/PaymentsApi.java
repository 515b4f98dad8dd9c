// Stand-in for the payments API (the "Ono" switch) that OnoApiInterface calls: charges and
// refunds, confirm/reject/void (by switch id and by client transaction id), lookups, signature,
// remote key injection, reader update info and device login. Part of the API stand-in server, see
// ApiStandIn. Answers are derived from the request and the stored charges:
// - card charges are authorised by the amount's cents: .51 declines with ISO 51, .05 with ISO 05,
//   anything else is approved (ISO 00) with an ARPC over the card's ARQC;
// - masterpass (QR) charges start "pending" and settle by the same rule on the second lookup;
// - approved -> confirm -> approved_confirmed; approved -> reject -> reversed; void reverses
//   approved and confirmed charges; pending charges are cancelled by reject or void.
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubs.server.ApiStandIn.Fail;
import stubs.server.ApiStandIn.Reply;
import stubs.server.ApiStandIn.Req;
import stubs.server.StandInStore.Charge;

final class PaymentsApi {

    private final StandInStore store;

    PaymentsApi(StandInStore store) {
        this.store = store;
    }

    void register(ApiStandIn s) {
        s.route("POST", "/v2/terminals/fetchUpdateInfo", this::fetchUpdateInfo);
        s.route("POST", "/v2/auth/loginDevice", this::loginDevice);
        s.route("GET", "/v2/charges/by/clientTransactionId/{id}", r -> lookup(r, true));
        s.route("POST", "/v2/charges/by/clientTransactionId/{id}/void", r -> finish(r, true, "void"));
        s.route("POST", "/v2/charges/by/clientTransactionId/{id}/reject", r -> finish(r, true, "reject"));
        s.route("GET", "/v2/charges/{id}", r -> lookup(r, false));
        s.route("POST", "/v2/charges", r -> charge(r, false));
        s.route("POST", "/v2/refunds", r -> charge(r, true));
        s.route("POST", "/v2/charges/{id}/confirm", r -> finish(r, false, "confirm"));
        s.route("POST", "/v2/charges/{id}/reject", r -> finish(r, false, "reject"));
        s.route("POST", "/v2/charges/{id}/void", r -> finish(r, false, "void"));
        s.route("POST", "/v2/charges/{id}/signature", this::signature);
        s.route("POST", "/v2/terminals/{manufacturer}/rki", this::rki);
        s.route("GET", "/standin/files/{name}", this::file);
    }

    /** The merchant a payments request acts for; merchant id and transaction token are both required. */
    private String merchant(Req r) {
        String merchant = r.header("X-MerchantId");
        String token = r.header("X-TransactionToken");
        if (merchant == null || token == null) {
            throw new Fail(401, "X-MerchantId and X-TransactionToken are required");
        }
        String bound = store.transactionTokens.get(token);
        if (bound != null && !bound.equals(merchant)) {
            throw new Fail(403, "The transaction token was issued for another merchant");
        }
        return merchant;
    }

    // ---- charges and refunds

    private Reply charge(Req r, boolean refund) {
        String merchant = merchant(r);
        JsonObject b = r.json();
        String clientId = str(b, "clientTransactionId");
        if (clientId == null) {
            throw new Fail(400, "clientTransactionId is required");
        }
        String bodyMerchant = str(b, "merchantId");
        if (bodyMerchant != null && !bodyMerchant.equals(merchant)) {
            throw new Fail(403, "merchantId does not match X-MerchantId").with("clientTransactionId", clientId);
        }
        long amount = b.has("amountInCents") && b.get("amountInCents").isJsonPrimitive() ? b.get("amountInCents").getAsLong() : 0;
        if (amount <= 0) {
            throw new Fail(400, "amountInCents must be positive").with("clientTransactionId", clientId);
        }
        String currency = str(b, "currency");
        if (currency == null || symbol(currency) == null) {
            throw new Fail(400, "Unsupported currency " + currency).with("clientTransactionId", clientId);
        }
        JsonObject pmi = obj(b, "paymentMethodInfo");
        String method = pmi == null ? null : str(pmi, "paymentMethod");
        if (!"card".equals(method) && !"masterpass".equals(method)) {
            throw new Fail(400, "paymentMethodInfo.paymentMethod must be card or masterpass").with("clientTransactionId", clientId);
        }
        // The client transaction id is the idempotency key: a repeated post gets the stored charge.
        Charge existing = store.chargeByClientId(merchant, clientId);
        if (existing != null && existing.refund == refund) {
            return Reply.json(200, dto(existing, r.flag("receiptData")));
        }
        String time = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.MILLIS).toString();
        String switchId = StandInStore.uuid(refund ? "refund" : "charge", merchant, clientId, Long.toString(store.next()));
        Charge c = new Charge(switchId, clientId, merchant, amount, currency.toLowerCase(Locale.ROOT), method, refund, time, b);
        if ("card".equals(method)) {
            readCard(c, obj(pmi, "cardInfo"), r.header("BIN"));
            settle(c);
        } else {
            c.qrCode = "MP" + Long.parseLong(CardData.derive(12, "qr", switchId), 16) % 10_000_000_000L;
            c.chargeResult = "pending";
            c.chargeResultMessage = "Waiting for the customer to scan the QR code";
        }
        store.charges.put(switchId, c);
        return Reply.json(200, dto(c, r.flag("receiptData")));
    }

    private void readCard(Charge c, JsonObject cardInfo, String binHeader) {
        if (cardInfo == null) {
            throw new Fail(400, "paymentMethodInfo.cardInfo is required for card payments").with("clientTransactionId", c.clientTransactionId);
        }
        String tlvHex = str(cardInfo, "tlv");
        JsonObject data = obj(cardInfo, "transactionData");
        if (tlvHex == null && data == null) {
            throw new Fail(400, "cardInfo needs tlv or transactionData").with("clientTransactionId", c.clientTransactionId);
        }
        Map<String, String> tlv = CardData.parseTlv(tlvHex);
        String pan = CardData.pan(tlv);
        if (pan == null && data != null) {
            pan = find(data, "maskedpan", "pan", "cardnumber");
        }
        c.pan = CardData.maskPan(pan);
        c.bin = binHeader != null ? binHeader : pan != null && pan.length() >= 6 && pan.substring(0, 6).matches("\\d+") ? pan.substring(0, 6) : null;
        String[] exp = CardData.expiry(tlv);
        if (exp == null && data != null) {
            String e = find(data, "expirydate", "expiry");
            if (e != null && e.length() >= 4) {
                exp = new String[]{e.substring(0, 2), e.substring(2, 4)};
            }
        }
        if (exp != null) {
            c.expiryYear = exp[0];
            c.expiryMonth = exp[1];
        }
        c.cardholderName = tlv.containsKey("5F20") ? CardData.ascii(tlv.get("5F20")) : data != null ? find(data, "cardholdername") : null;
        c.applicationId = tlv.getOrDefault("4F", tlv.getOrDefault("84", tlv.get("9F06")));
        c.applicationName = tlv.containsKey("9F12") ? CardData.ascii(tlv.get("9F12")) : CardData.ascii(tlv.get("50"));
        c.scheme = CardData.scheme(c.applicationId, pan);
        c.cryptogram = tlv.get("9F26");
        c.terminalVerificationResult = tlv.get("95");
        String entry = tlv.get("9F39");
        if (entry != null && entry.matches("\\d+")) {
            c.panEntryMode = Integer.parseInt(entry);
        } else {
            c.panEntryMode = tlvHex != null && c.cryptogram != null ? 5 : 90;
        }
        String cvm = tlv.get("9F34");
        if (cvm != null && cvm.length() >= 2) {
            c.cardholderVerificationMethod = Integer.parseInt(cvm.substring(0, 2), 16) & 0x3F;
        }
        // Signature when the card's CVM result asks for one (1E, or 03 plaintext PIN and
        // signature), and for magnetic stripe.
        c.signatureRequired = (c.cardholderVerificationMethod != null
                && (c.cardholderVerificationMethod == 0x1E || c.cardholderVerificationMethod == 0x03))
                || c.panEntryMode == 2 || c.panEntryMode == 90;
        JsonObject terminal = obj(cardInfo, "terminal");
        if (terminal != null) {
            c.terminalSerialNumber = str(terminal, "serialNumber");
            c.terminalModel = str(terminal, "terminalModel");
        }
        c.clearingMerchantId = c.merchantId.length() > 15 ? c.merchantId.substring(c.merchantId.length() - 15) : c.merchantId;
        c.clearingTerminalId = c.terminalSerialNumber == null ? null
                : c.terminalSerialNumber.length() > 8 ? c.terminalSerialNumber.substring(c.terminalSerialNumber.length() - 8) : c.terminalSerialNumber;
    }

    /** The authorisation decision, from the amount's cents. */
    private void settle(Charge c) {
        long cents = c.amountInCents % 100;
        String code = cents == 51 ? "51" : cents == 5 ? "05" : "00";
        c.isoResponseCode = code;
        if (code.equals("00")) {
            c.chargeResult = "approved";
            c.chargeResultMessage = "Approved or completed successfully";
            c.rrn = String.format("%012d", store.next() + 100_000_000_000L * (c.amountInCents % 9 + 1));
            c.authorizationId = CardData.derive(6, "auth", c.transactionId);
        } else {
            c.chargeResult = "declined";
            c.chargeResultMessage = code.equals("51") ? "Not sufficient funds" : "Do not honor";
            c.errorMessage = c.chargeResultMessage;
        }
        if (c.cryptogram != null && "card".equals(c.paymentMethod)) {
            c.issuerResponseData = CardData.issuerResponseData(c.cryptogram, code);
        }
    }

    private Reply lookup(Req r, boolean byClientId) {
        String merchant = merchant(r);
        String id = r.param(0);
        Charge c = byClientId ? store.chargeByClientId(merchant, id) : store.chargeById(merchant, id);
        if (c == null) {
            throw new Fail(404, "No charge " + (byClientId ? "with client transaction id " : "") + id)
                    .with(byClientId ? "clientTransactionId" : "transactionId", id);
        }
        // A QR charge is paid by the customer between the first and the second status lookup.
        if ("pending".equals(c.chargeResult) && "masterpass".equals(c.paymentMethod) && ++c.polls >= 2) {
            settle(c);
        }
        return Reply.json(200, dto(c, r.flag("receiptData")));
    }

    /** confirm, reject or void, by switch transaction id or by client transaction id. */
    private Reply finish(Req r, boolean byClientId, String op) {
        String merchant = merchant(r);
        String id = r.param(0);
        JsonObject b = r.json();
        Charge c = byClientId ? store.chargeByClientId(merchant, id) : store.chargeById(merchant, id);
        if (c == null) {
            throw new Fail(404, "No charge " + id).with(byClientId ? "clientTransactionId" : "transactionId", id);
        }
        String bodyClientId = str(b, "clientTransactionId");
        if (bodyClientId != null && !bodyClientId.equals(c.clientTransactionId)) {
            throw new Fail(400, "clientTransactionId " + bodyClientId + " does not belong to charge " + c.transactionId)
                    .with("transactionId", c.transactionId);
        }
        String before = c.chargeResult;
        switch (op) {
            case "confirm":
                if ("approved".equals(before)) {
                    JsonObject pmi = obj(b, "paymentMethodInfo");
                    JsonObject mp = pmi == null ? null : obj(pmi, "masterpassInfo");
                    if ("masterpass".equals(c.paymentMethod) && mp != null && str(mp, "code") != null && !str(mp, "code").equals(c.qrCode)) {
                        throw new Fail(400, "QR code does not belong to charge " + c.transactionId).with("transactionId", c.transactionId);
                    }
                    JsonObject ci = pmi == null ? null : obj(pmi, "cardInfo");
                    c.finalizationTlv = ci == null ? null : str(ci, "tlv");
                    c.chargeResult = "approved_confirmed";
                } else if (!"approved_confirmed".equals(before)) {
                    throw new Fail(409, "Charge " + c.transactionId + " is " + before + " and cannot be confirmed")
                            .with("transactionId", c.transactionId);
                }
                break;
            case "reject":
                if ("approved_confirmed".equals(before)) {
                    throw new Fail(409, "Charge " + c.transactionId + " is confirmed; void it instead")
                            .with("transactionId", c.transactionId);
                }
                c.chargeResult = "approved".equals(before) ? "reversed" : "pending".equals(before) ? "cancelled" : before;
                break;
            default: // void
                c.chargeResult = "approved".equals(before) || "approved_confirmed".equals(before) ? "reversed"
                        : "pending".equals(before) ? "cancelled" : before;
                break;
        }
        JsonObject f = new JsonObject();
        f.addProperty("transactionId", c.transactionId);
        f.addProperty("clientTransactionId", c.clientTransactionId);
        f.addProperty("chargeResult", c.chargeResult);
        return Reply.ok("Charge " + c.transactionId + " " + op + ": " + before + " -> " + c.chargeResult, f);
    }

    private Reply signature(Req r) {
        String merchant = merchant(r);
        Charge c = store.chargeById(merchant, r.param(0));
        if (c == null) {
            throw new Fail(404, "No charge " + r.param(0)).with("transactionId", r.param(0));
        }
        JsonObject b = r.json();
        JsonElement sig = b.get("signature");
        String text = sig == null || sig.isJsonNull() ? null : sig.isJsonPrimitive() ? sig.getAsString() : sig.toString();
        if (text == null || text.isBlank()) {
            throw new Fail(400, "signature is required").with("transactionId", c.transactionId);
        }
        if (!"approved".equals(c.chargeResult) && !"approved_confirmed".equals(c.chargeResult)) {
            throw new Fail(409, "Charge " + c.transactionId + " is " + c.chargeResult + "; no signature taken")
                    .with("transactionId", c.transactionId);
        }
        c.signature = text;
        JsonObject f = new JsonObject();
        f.addProperty("transactionId", c.transactionId);
        return Reply.ok("Signature stored for " + c.transactionId + " (" + text.length() + " characters)", f);
    }

    // ---- device login, updates, keys

    private Reply loginDevice(Req r) {
        JsonObject b = r.json();
        JsonObject terminal = obj(b, "terminal");
        String serial = terminal == null ? null : str(terminal, "serialNumber");
        if (serial == null) {
            throw new Fail(400, "terminal.serialNumber is required");
        }
        StandInStore.Reader reader = store.readers.get(serial);
        if (reader == null) {
            throw new Fail(404, "Terminal " + serial + " is not allocated to a merchant");
        }
        StandInStore.Account account = null;
        for (StandInStore.Account a : store.accounts.values()) {
            if (a.onoMerchantId.equals(reader.onoMerchantId)) {
                account = a;
            }
        }
        String token = "ott_" + CardData.derive(32, "deviceLogin", serial, Long.toString(store.next())).toLowerCase(Locale.ROOT);
        store.transactionTokens.put(token, reader.onoMerchantId);
        JsonObject merchant = new JsonObject();
        merchant.addProperty("organizationId", account != null ? account.businessUUID : StandInStore.uuid("business", reader.onoMerchantId));
        merchant.addProperty("merchantId", reader.onoMerchantId);
        merchant.addProperty("name", account != null ? account.login : reader.onoMerchantId);
        merchant.addProperty("city", "");
        merchant.addProperty("region", "");
        merchant.addProperty("country", "");
        merchant.addProperty("postalCode", "");
        merchant.addProperty("mcc", 0);
        JsonObject f = new JsonObject();
        f.add("merchant", merchant);
        f.addProperty("transactionToken", token);
        return Reply.ok("Terminal " + serial + " logged in for merchant " + reader.onoMerchantId, f);
    }

    private Reply fetchUpdateInfo(Req r) {
        merchant(r);
        JsonObject terminal = obj(r.json(), "terminal");
        if (terminal == null || str(terminal, "serialNumber") == null) {
            throw new Fail(400, "terminal.serialNumber is required");
        }
        List<JsonObject> offers = updatesFor(terminal, r.baseUrl);
        JsonArray list = new JsonArray();
        for (int i = 0; i < offers.size(); i++) {
            JsonObject u = offers.get(i);
            u.addProperty("updateIndex", i + 1);
            u.addProperty("totalUpdates", offers.size());
            list.add(u);
        }
        JsonObject o = new JsonObject();
        o.add("updatesAvailable", list);
        return Reply.json(200, o);
    }

    /**
     * Updates for a terminal as it reports itself: remote key injection when it reports an empty
     * key set (and has not completed RKI).
     */
    List<JsonObject> updatesFor(JsonObject terminal, String baseUrl) {
        List<JsonObject> offers = new ArrayList<>();
        String serial = str(terminal, "serialNumber");
        String model = str(terminal, "terminalModel");
        JsonObject keys = obj(terminal, "keys");
        boolean rkiCapable = model == null || !(model.equalsIgnoreCase("blue_pad55") || model.equalsIgnoreCase("NEO"));
        if (rkiCapable && keys != null && keys.size() == 0 && !store.rkiDone.contains(serial)) {
            byte[] content = ("rki " + serial).getBytes(StandardCharsets.UTF_8);
            offers.add(offer("RKI", "1", "rki-" + serial, content, "automatic", "Remote key injection required", baseUrl));
        }
        return offers;
    }

    private static JsonObject offer(String type, String version, String fileName, byte[] content, String installation,
                                    String message, String baseUrl) {
        JsonObject file = new JsonObject();
        file.addProperty("url", baseUrl + "/standin/files/" + fileName);
        file.addProperty("md5sum", CardData.md5(content));
        file.addProperty("size", content.length);
        file.addProperty("type", type);
        file.addProperty("version", version);
        JsonArray files = new JsonArray();
        files.add(file);
        JsonObject u = new JsonObject();
        u.add("files", files);
        u.addProperty("installation", installation);
        u.addProperty("message", message);
        return u;
    }

    /** The raw update files the update info points at. */
    private Reply file(Req r) {
        String name = r.param(0);
        if (name.startsWith("rki-")) {
            return new Reply(200, ("rki " + name.substring(4)).getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        }
        throw new Fail(404, "No file " + name);
    }

    /**
     * Remote key injection. Keys are derived from the merchant and the terminal's key serial
     * numbers, so a terminal asking again after injecting gets the same keys and the reader's
     * comparison of check values ends.
     */
    private Reply rki(Req r) {
        String merchant = merchant(r);
        String manufacturer = r.param(0).toLowerCase(Locale.ROOT);
        JsonObject b = r.json();
        JsonObject out = new JsonObject();
        if (manufacturer.equals("miura")) {
            String terminalCert = str(b, "terminalCert");
            if (terminalCert == null) {
                throw new Fail(400, "terminalCert is required for Miura key injection");
            }
            String id = CardData.derive(16, "miura", terminalCert);
            String suggested = str(b, "suggestedIKSN");
            String sredIksn = suggested != null ? suggested : "FFFF" + CardData.derive(11, "sredIksn", merchant, id) + "00000";
            out.addProperty("hsmCert", b64("hsmCert", merchant));
            out.addProperty("kbpk", b64("kbpk", merchant, id));
            out.addProperty("kbpkSig", b64("kbpkSig", merchant, id));
            out.addProperty("sredIksn", sredIksn);
            out.addProperty("sredTr31", b64("sredTr31", merchant, sredIksn));
            out.addProperty("pinIksn", "FFFF" + CardData.derive(11, "pinIksn", merchant, id) + "00000");
            out.addProperty("pinTr31", b64("pinTr31", merchant, id));
            store.rkiIssued.put(id, out);
        } else if (manufacturer.equals("dspread")) {
            String pinIksn = issuedKsn(str(b, "pinKsn"));
            String sredIksn = issuedKsn(str(b, "trkKsn"));
            if (sredIksn == null) {
                sredIksn = issuedKsn(str(b, "emvKsn"));
            }
            if (pinIksn == null || sredIksn == null) {
                String n = Long.toString(store.next());
                pinIksn = "FFFF" + CardData.derive(11, "pinIksn", merchant, n) + "00000";
                sredIksn = "FFFF" + CardData.derive(11, "sredIksn", merchant, n) + "00000";
            }
            String tmk = CardData.derive(32, "tmk", merchant);
            String ipekPin = CardData.derive(32, "ipekPin", merchant, pinIksn);
            String ipekSred = CardData.derive(32, "ipekSred", merchant, sredIksn);
            out.addProperty("tmk", tmk);
            out.addProperty("tmkKcv", CardData.kcv(tmk));
            out.addProperty("ipekPin", ipekPin);
            out.addProperty("ipekPinKcv", CardData.kcv(ipekPin));
            out.addProperty("ipekSred", ipekSred);
            out.addProperty("ipekSredKcv", CardData.kcv(ipekSred));
            out.addProperty("pinIksn", pinIksn);
            out.addProperty("sredIksn", sredIksn);
            store.rkiIssued.put(pinIksn, out);
            store.rkiIssued.put(sredIksn, out);
        } else {
            throw new Fail(400, "Remote key injection is not offered for " + manufacturer);
        }
        return Reply.json(200, out);
    }

    /** The initial key serial number this server issued that the given KSN counts up from, if any. */
    private String issuedKsn(String ksn) {
        if (ksn == null || ksn.length() < 15) {
            return null;
        }
        for (String issued : store.rkiIssued.keySet()) {
            if (issued.length() == ksn.length() && issued.regionMatches(true, 0, ksn, 0, 15)) {
                return issued;
            }
        }
        return null;
    }

    private static String b64(String... parts) {
        return Base64.getEncoder().encodeToString(CardData.hexToBytes(CardData.derive(64, parts)));
    }

    // ---- response shape (ApiTransactionResponseDTO)

    JsonObject dto(Charge c, boolean receiptData) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.addProperty("message", c.chargeResultMessage);
        o.addProperty("transactionId", c.transactionId);
        o.addProperty("clientTransactionId", c.clientTransactionId);
        o.addProperty("amountInCents", c.amountInCents);
        o.addProperty("currency", c.currency);
        o.addProperty("displayAmount", displayAmount(c.amountInCents, c.currency));
        o.addProperty("chargeResult", c.chargeResult);
        o.addProperty("chargeResultMessage", c.chargeResultMessage);
        o.addProperty("errorMessage", c.errorMessage);
        o.addProperty("isoResponseCode", c.isoResponseCode);
        o.addProperty("transactionTime", c.transactionTime);
        JsonObject cardInfo = obj(obj(c.requestBody, "paymentMethodInfo"), "cardInfo");
        JsonObject terminal = cardInfo == null ? null : obj(cardInfo, "terminal");
        o.addProperty("updateAvailable", terminal != null && !updatesFor(terminal, "").isEmpty());
        JsonObject card = new JsonObject();
        card.addProperty("binNumber", c.bin);
        card.addProperty("cardholderName", c.cardholderName);
        card.addProperty("cardholderVerificationMethod", c.cardholderVerificationMethod);
        card.addProperty("expiryMonth", c.expiryMonth);
        card.addProperty("expiryYear", c.expiryYear);
        card.addProperty("maskedPan", c.pan);
        card.addProperty("panEntryMode", c.panEntryMode);
        JsonObject paymentInfo = new JsonObject();
        if ("card".equals(c.paymentMethod)) {
            JsonObject ci = new JsonObject();
            ci.addProperty("applicationId", c.applicationId);
            ci.addProperty("authorizationId", c.authorizationId);
            ci.addProperty("clearingMerchantId", c.clearingMerchantId);
            ci.addProperty("clearingTerminalId", c.clearingTerminalId);
            ci.addProperty("issuerResponseData", c.issuerResponseData);
            ci.addProperty("rrn", c.rrn);
            ci.addProperty("scheme", c.scheme);
            ci.addProperty("signatureRequired", c.signatureRequired);
            ci.addProperty("cryptogram", c.cryptogram);
            ci.addProperty("terminalVerificationResult", c.terminalVerificationResult);
            ci.addProperty("applicationName", c.applicationName);
            if (receiptData) {
                ci.add("card", card);
            }
            paymentInfo.add("cardInfo", ci);
        } else {
            JsonObject mp = new JsonObject();
            mp.addProperty("code", c.qrCode);
            mp.addProperty("rrn", c.rrn);
            mp.addProperty("authorizationId", c.authorizationId);
            mp.addProperty("clearingMerchantId", c.clearingMerchantId);
            mp.addProperty("wallet", "masterpass");
            paymentInfo.add("masterpassInfo", mp);
        }
        o.add("paymentInfo", paymentInfo);
        return o;
    }

    static String symbol(String currency) {
        switch (currency.toLowerCase(Locale.ROOT)) {
            case "zar": return "R";
            case "mur": return "\u20A8";
            case "egp": return "EGP";
            default: return null;
        }
    }

    static String displayAmount(long cents, String currency) {
        String amount = String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
        String sym = symbol(currency);
        return "egp".equalsIgnoreCase(currency) ? amount + sym : sym + amount;
    }

    // ---- JSON helpers

    static String str(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isBlank() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /** The first string value whose key (ignoring case) is one of the names. */
    private static String find(JsonObject o, String... names) {
        for (String n : names) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                if (e.getKey().equalsIgnoreCase(n) && e.getValue().isJsonPrimitive() && !e.getValue().getAsString().isBlank()) {
                    return e.getValue().getAsString();
                }
            }
        }
        return null;
    }
}
