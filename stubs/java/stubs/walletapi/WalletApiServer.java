/*
 * Stand-in for the wallet API server (M1WalletService: passcodes and customerInfo), on
 * com.sun.net.httpserver on loopback. Its subscribers come from a plain text file (default
 * stubs/data/wallet-api-subscribers.txt), one a line: "IMSI NRIC PASSCODE FLAG", PASSCODE "-" for
 * a subscriber who has not migrated yet; "#" starts a comment. Passcodes and flags stored through
 * the API are kept in memory. Errors carry status.description; after 3 wrong passcodes (or NRICs)
 * in a row the check answers 403 from then on (for the passcode, until a new one is stored).
 */
package stubs.walletapi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import stubs.Http;

public final class WalletApiServer implements HttpHandler {

    public static final String DEFAULT_DATA = "stubs/data/wallet-api-subscribers.txt";

    /** Wrong answers in a row after which a check answers 403. */
    static final int MAX_FAILURES = 3;

    private static final class Subscriber {
        String nric;
        String passcode;
        boolean flag;
        int passcodeFailures;
        int nricFailures;
    }

    private final Map<String, Subscriber> subscribers = new HashMap<String, Subscriber>();
    private HttpServer server;

    /** Starts the server on 127.0.0.1 (port 0: a free one) with the subscribers of the data file. */
    public static WalletApiServer start(int port, String dataPath) throws IOException {
        WalletApiServer api = new WalletApiServer();
        api.load(dataPath);
        api.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        api.server.createContext("/", api);
        api.server.start();
        return api;
    }

    public static void main(String[] args) throws IOException {
        WalletApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("wallet API stand-in at " + api.getUrl());
    }

    /** The base URL for the wallet.api.url setting, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Replaces the subscribers with those of the data file. */
    public synchronized void load(String dataPath) throws IOException {
        subscribers.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dataPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (f.length == 4) {
                    Subscriber s = new Subscriber();
                    s.nric = f[1];
                    s.passcode = f[2].equals("-") ? null : f[2];
                    s.flag = Boolean.parseBoolean(f[3]);
                    subscribers.put(f[0], s);
                } else if (f.length > 1 || !f[0].isEmpty()) {
                    throw new IOException(dataPath + ": bad line: " + line);
                }
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/passcodes") && method.equals("GET")) {
                    Map<String, String> query = Http.parseQuery(exchange.getRequestURI().getRawQuery());
                    login(exchange, query.get("imsi"), query.get("passcode"));
                } else if (path.startsWith("/passcodes/") && method.equals("GET")) {
                    migration(exchange, path.substring("/passcodes/".length()));
                } else if (path.equals("/passcodes") && (method.equals("POST") || method.equals("PUT"))) {
                    JsonObject body = body(exchange);
                    store(exchange, method.equals("PUT"), string(body, "imsi"), string(body, "passcode"),
                            body.has("flag") && body.get("flag").getAsBoolean());
                } else if (path.equals("/customerInfo") && method.equals("POST")) {
                    JsonObject body = body(exchange);
                    customerInfo(exchange, string(body, "imsi"), string(body, "nric"));
                } else {
                    reply(exchange, 404, status("404", "Not found"));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange, String imsi, String passcode) throws IOException {
        Subscriber s = subscribers.get(imsi);
        if (s == null || s.passcode == null) {
            reply(exchange, 404, status("404", "Subscriber not found"));
        } else if (checkPasscode(exchange, s, passcode)) {
            reply(exchange, 200, status("200", "Success"));
        }
    }

    /** Answers the error itself when the passcode is wrong. */
    private boolean checkPasscode(HttpExchange exchange, Subscriber s, String passcode) throws IOException {
        if (s.passcode.equals(passcode) && s.passcodeFailures < MAX_FAILURES) {
            s.passcodeFailures = 0;
            return true;
        }
        if (++s.passcodeFailures >= MAX_FAILURES) {
            reply(exchange, 403, status("403", "Too many incorrect passcodes"));
        } else {
            reply(exchange, 401, status("401", "Incorrect passcode"));
        }
        return false;
    }

    private void migration(HttpExchange exchange, String imsi) throws IOException {
        Subscriber s = subscribers.get(imsi);
        if (s == null || s.passcode == null) {
            reply(exchange, 404, status("404", "Subscriber has not migrated"));
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("imsi", imsi);
        response.addProperty("flag", s.flag);
        JsonObject reply = status("200", "Success");
        reply.add("response", response);
        reply(exchange, 200, reply);
    }

    /** POST stores a new passcode and the flag; PUT, given the current passcode, changes the flag. */
    private void store(HttpExchange exchange, boolean flagOnly, String imsi, String passcode, boolean flag) throws IOException {
        Subscriber s = subscribers.get(imsi);
        if (s == null || passcode == null || passcode.isEmpty()) {
            reply(exchange, 400, status("400", "Unknown subscriber or no passcode"));
            return;
        }
        if (flagOnly) {
            if (s.passcode == null) {
                reply(exchange, 404, status("404", "Subscriber has not migrated"));
                return;
            }
            if (!checkPasscode(exchange, s, passcode)) {
                return;
            }
        } else {
            s.passcode = passcode;
            s.passcodeFailures = 0;
        }
        s.flag = flag;
        reply(exchange, 200, status("200", "Success"));
    }

    private void customerInfo(HttpExchange exchange, String imsi, String nric) throws IOException {
        Subscriber s = subscribers.get(imsi);
        if (s == null) {
            reply(exchange, 404, status("404", "Subscriber not found"));
        } else if (s.nric.equalsIgnoreCase(String.valueOf(nric)) && s.nricFailures < MAX_FAILURES) {
            s.nricFailures = 0;
            reply(exchange, 200, status("200", "Success"));
        } else if (++s.nricFailures >= MAX_FAILURES) {
            reply(exchange, 403, status("403", "Too many incorrect NRICs"));
        } else {
            reply(exchange, 401, status("401", "The NRIC does not match our records"));
        }
    }

    private static JsonObject status(String code, String description) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("description", description);
        JsonObject reply = new JsonObject();
        reply.add("status", status);
        return reply;
    }

    private static String string(JsonObject body, String name) {
        return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsString() : null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void reply(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
