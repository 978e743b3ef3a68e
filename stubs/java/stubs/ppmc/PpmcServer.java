/*
 * Stand-in for the prepaid-card server that PpmcApi calls (balance, statement, login and
 * activation of the prepaid MasterCard, program 1, and the Imagine AMEX card, program 2), on
 * com.sun.net.httpserver on loopback. GET /queryBalance, /queryStatement, /login, /activate with the
 * query string PpmcApi sends; every reply is a JSON object with a "status" ("1" success, "-1002"
 * unknown account, "-18000" no transactions, "-1003" wrong password of an activated account or
 * wrong activation code, "-1001" login to an account not yet activated, "-24003" already activated).
 *
 * Accounts come from a plain text file (default stubs/data/ppmc-accounts.txt), "#" starts a comment:
 *   account PROGRAM ID BALANCE ACTIVATION-CODE PASSWORD(- for none) ACTIVATED(yes/no)
 *   statement ID DATE|DESCRIPTION|DEBIT|CREDIT|BALANCE|REMARKS
 * Activation sets the password (and user id, question, answer) and the flag, in memory.
 */
package stubs.ppmc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Http;

public final class PpmcServer implements HttpHandler {

    public static final String DEFAULT_DATA = "stubs/data/ppmc-accounts.txt";

    private static final class Account {
        String program;
        String balance;
        String activationCode;
        String password;
        boolean activated;
        String userId;
        String question;
        String answer;
        final List<String[]> statements = new ArrayList<String[]>();
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private HttpServer server;

    /** Starts the server on 127.0.0.1 (port 0: a free one) with the accounts of the data file. */
    public static PpmcServer start(int port, String dataPath) throws IOException {
        PpmcServer ppmc = new PpmcServer();
        ppmc.load(Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8));
        ppmc.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ppmc.server.createContext("/", ppmc);
        ppmc.server.start();
        return ppmc;
    }

    public static void main(String[] args) throws IOException {
        PpmcServer ppmc = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("prepaid-card server stand-in at " + ppmc.getUrl());
    }

    /** The base address for the ppmc.url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void load(List<String> lines) throws IOException {
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] f = trimmed.split("\\s+", 3);
            if (f[0].equals("account")) {
                String[] a = trimmed.split("\\s+");
                if (a.length != 7) {
                    throw new IOException("bad account line: " + line);
                }
                Account account = new Account();
                account.program = a[1];
                account.balance = a[3];
                account.activationCode = a[4];
                account.password = a[5].equals("-") ? null : a[5];
                account.activated = a[6].equals("yes");
                accounts.put(a[2], account);
            } else if (f[0].equals("statement") && f.length == 3 && accounts.containsKey(f[1])) {
                accounts.get(f[1]).statements.add(f[2].split("\\|", -1));
            } else {
                throw new IOException("bad line: " + line);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = Http.parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        JsonObject reply = new JsonObject();
        synchronized (this) {
            Account account = accounts.get(q.get("id"));
            if (account == null || !account.program.equals(q.get("program"))) {
                reply.addProperty("status", "-1002");
            } else if (path.endsWith("/queryBalance")) {
                reply.addProperty("status", "1");
                reply.addProperty("balance", account.balance);
            } else if (path.endsWith("/queryStatement")) {
                statements(account, reply);
            } else if (path.endsWith("/login")) {
                if (!account.activated) {
                    reply.addProperty("status", "-1001");
                } else {
                    reply.addProperty("status", String.valueOf(q.get("password")).equals(account.password) ? "1" : "-1003");
                }
            } else if (path.endsWith("/activate")) {
                if (account.activated) {
                    reply.addProperty("status", "-24003");
                } else if (!account.activationCode.equals(q.get("code"))) {
                    reply.addProperty("status", "-1003");
                } else {
                    account.password = q.get("newPassword");
                    account.userId = q.get("userId");
                    account.question = q.get("question");
                    account.answer = q.get("answer");
                    account.activated = true;
                    reply.addProperty("status", "1");
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static void statements(Account account, JsonObject reply) {
        if (account.statements.isEmpty()) {
            reply.addProperty("status", "-18000");
            return;
        }
        String[] names = { "transactionDate", "desc", "debit", "credit", "balance", "remarks" };
        JsonArray list = new JsonArray();
        for (String[] s : account.statements) {
            JsonObject item = new JsonObject();
            for (int i = 0; i < names.length; i++) {
                String value = i < s.length ? s[i].trim() : "";
                // Amounts go out as numbers, as the server sends them; other fields as text.
                if (i >= 2 && i <= 4 && value.matches("-?\\d+")) {
                    item.addProperty(names[i], Integer.valueOf(value));
                } else if (i >= 2 && i <= 4 && value.matches("-?\\d*\\.\\d+")) {
                    item.addProperty(names[i], Double.valueOf(value));
                } else {
                    item.addProperty(names[i], value);
                }
            }
            list.add(item);
        }
        reply.addProperty("status", "1");
        reply.add("statements", list);
    }
}
