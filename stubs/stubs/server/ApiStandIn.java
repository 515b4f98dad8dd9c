// Stand-in for the two servers the app talks to over HTTP: the payments API (the "Ono" switch:
// charges, confirm/reject/void, lookups, signature, refunds, RKI, reader updates, device login)
// and the core API (core SDK calls and the shared layer's Retrofit services: login, readers,
// receipts, refunds, tracking, transaction token, reports, logs, user session). A plain JDK HTTP
// server on loopback; every answer is built from the request and what the server stored.
// All request paths of the code start with "/", so one base URL (http://127.0.0.1:PORT) serves
// both APIs.
//
// Start: java -cp <classes>:<gson jar>:<snappy jar> stubs.server.ApiStandIn [port]   (0 = a free port)
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ApiStandIn {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A request as the handlers see it. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        final String[] params;
        final String baseUrl;
        private JsonElement json;

        Req(String method, String path, Map<String, String> query, Headers headers, byte[] body, String[] params, String baseUrl) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.params = params;
            this.baseUrl = baseUrl;
        }

        String header(String name) {
            String v = headers.getFirst(name);
            return v == null || v.isBlank() ? null : v;
        }

        String param(int i) {
            return params[i];
        }

        boolean flag(String name) {
            return Boolean.parseBoolean(query.get(name));
        }

        JsonElement jsonElement() {
            if (json == null) {
                String text = new String(body, StandardCharsets.UTF_8);
                try {
                    json = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
                } catch (RuntimeException e) {
                    throw new Fail(400, "Body is not JSON: " + e.getMessage());
                }
            }
            return json;
        }

        JsonObject json() {
            JsonElement e = jsonElement();
            if (!e.isJsonObject()) {
                throw new Fail(400, "Body must be a JSON object");
            }
            return e.getAsJsonObject();
        }
    }

    /** An answer: status, body and its type. */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply json(int status, JsonElement body) {
            return new Reply(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        /** The common envelope: status and message, plus the given fields. */
        static Reply ok(String message, JsonObject fields) {
            JsonObject o = new JsonObject();
            o.addProperty("status", 200);
            o.addProperty("message", message);
            if (fields != null) {
                for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
                    o.add(e.getKey(), e.getValue());
                }
            }
            return json(200, o);
        }
    }

    /** A refused request; the body carries status, message and any extra string fields. */
    static final class Fail extends RuntimeException {
        final int status;
        final Map<String, String> extra = new LinkedHashMap<>();

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }

        Fail with(String key, String value) {
            if (value != null) {
                extra.put(key, value);
            }
            return this;
        }
    }

    interface Handler {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            String regex = template.replaceAll("\\{[^/]+}", "([^/]+)");
            if (regex.endsWith("/")) {
                regex = regex.substring(0, regex.length() - 1);
            }
            this.pattern = Pattern.compile(regex + "/?");
            this.handler = handler;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final StandInStore store = new StandInStore();
    private final List<Route> routes = new ArrayList<>();

    private ApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PaymentsApi payments = new PaymentsApi(store);
        CoreApi core = new CoreApi(store);
        payments.register(this);
        core.register(this);
        server.createContext("/", this::serve);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
    }

    void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    /** Starts a server on loopback; port 0 picks a free port. */
    public static ApiStandIn start(int port) throws IOException {
        ApiStandIn s = new ApiStandIn(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The one base URL for the payments API and the core API. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public StandInStore store() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Reply reply;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            reply = dispatch(method, path, query, ex.getRequestHeaders(), body);
        } catch (Fail f) {
            reply = failure(f);
        } catch (Exception e) {
            reply = failure(new Fail(500, e.toString()));
        }
        synchronized (store) {
            store.exchanges.add(new StandInStore.Exchange(method, path, reply.status));
        }
        System.err.println("[api-stand-in] " + method + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply dispatch(String method, String path, Map<String, String> query, Headers headers, byte[] body) throws Exception {
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (!r.method.equals(method)) {
                continue;
            }
            String[] params = new String[m.groupCount()];
            for (int i = 0; i < params.length; i++) {
                params[i] = URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8);
            }
            Req req = new Req(method, path, query, headers, body, params, baseUrl());
            synchronized (store) {
                return r.handler.handle(req);
            }
        }
        throw pathKnown ? new Fail(405, method + " not allowed on " + path) : new Fail(404, "No endpoint " + path);
    }

    private static Reply failure(Fail f) {
        JsonObject o = new JsonObject();
        o.addProperty("status", f.status);
        o.addProperty("message", f.getMessage());
        for (Map.Entry<String, String> e : f.extra.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return Reply.json(f.status, o);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs until killed. Port from the first argument, else the system property api.standin.port, else 0. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.standin.port", 0);
        ApiStandIn s = start(port);
        System.out.println("API stand-in listening on " + s.baseUrl());
        Thread.currentThread().join();
    }
}
