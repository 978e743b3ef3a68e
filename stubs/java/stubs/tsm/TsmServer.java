/*
 * Stand-in for the TSM server (remote card administration over HTTP, GlobalPlatform remote admin
 * 1.0 as AdminSessionEngine speaks it). A plain player of scripts: every round is a POST; a
 * session starts at any path with ?serviceName=NAME[&action=ACTION] and plays the rounds the script
 * file gives for "NAME/ACTION" or else "NAME" (an unknown name answers 404). Rounds go on at
 * X-Admin-Next-URI. It keeps the response scripts (AB ...) it receives.
 *
 * Script file lines (stubs/data/tsm-scripts.txt), "|"-separated, in round order per service:
 *   NAME|script|display text|C-APDU-HEX C-APDU-HEX ...   card content management: AA L {22 L C-APDU}*
 *   NAME|notify|display text|                            user notification, no body
 *   NAME|end|display text|RESULT-CODE                    204 with X-GTO-ResultCode, ends the session
 * and optional further fields Header=value that replace a header of that reply (an empty value
 * drops it). "#" starts a comment line.
 */
package stubs.tsm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.Hex;

import stubs.Http;

public final class TsmServer {

    public static final String DEFAULT_SCRIPTS = "stubs/data/tsm-scripts.txt";
    static final String PROTOCOL = "globalplatform-remote-admin/1.0";
    static final String SCRIPT_TYPE = "application/vnd.globalplatform.card-content-mgt;version=1.0";
    static final String NOTIFY_TYPE = "application/vnd.gemalto.user-notification/1.0";

    private final HttpServer server;
    private final Map<String, List<String[]>> services = new LinkedHashMap<String, List<String[]>>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final List<String> responseScripts = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger nextSession = new AtomicInteger(1);

    private static final class Session {
        final List<String[]> rounds;
        int next;

        Session(List<String[]> rounds) {
            this.rounds = rounds;
        }
    }

    private TsmServer(List<String> scriptLines, int port) throws IOException {
        for (String line : scriptLines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f.length < 4) {
                throw new IOException("bad script line: " + line);
            }
            List<String[]> rounds = services.get(f[0].trim());
            if (rounds == null) {
                rounds = new ArrayList<String[]>();
                services.put(f[0].trim(), rounds);
            }
            rounds.add(f);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free loopback port with the given script lines. */
    public static TsmServer start(List<String> scriptLines) throws IOException {
        return new TsmServer(scriptLines, 0);
    }

    /** Starts on a free loopback port with the script file stubs/data/tsm-scripts.txt. */
    public static TsmServer start() throws IOException {
        return start(Files.readAllLines(Paths.get(DEFAULT_SCRIPTS), StandardCharsets.UTF_8));
    }

    /** Arguments: [port [script file]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String file = args.length > 1 ? args[1] : DEFAULT_SCRIPTS;
        TsmServer tsm = new TsmServer(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8), port);
        System.out.println("TSM stand-in on " + tsm.getUrl());
    }

    /** The pull servlet's address, to append "?serviceName=..." to. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/TSM/TSMPullServlet";
    }

    /** The response scripts received so far, as upper-case hex, oldest first. */
    public List<String> getResponseScripts() {
        synchronized (responseScripts) {
            return new ArrayList<String>(responseScripts);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = Http.readAll(exchange.getRequestBody());
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, null, null);
                return;
            }
            if (body.length > 0 && (body[0] & 0xff) == 0xAB) {
                responseScripts.add(Hex.toHex(body));
            }
            String path = exchange.getRequestURI().getPath();
            Session session = null;
            String sessionId = null;
            if (path.startsWith("/tsm/session/")) {
                sessionId = path.substring("/tsm/session/".length());
                session = sessions.get(sessionId);
            } else {
                Map<String, String> query = Http.parseQuery(exchange.getRequestURI().getRawQuery());
                String name = query.get("serviceName");
                List<String[]> rounds = services.get(name + "/" + query.get("action"));
                if (rounds == null) {
                    rounds = services.get(name);
                }
                if (rounds != null) {
                    sessionId = String.valueOf(nextSession.getAndIncrement());
                    session = new Session(rounds);
                    sessions.put(sessionId, session);
                }
            }
            if (session == null || session.next >= session.rounds.size()) {
                reply(exchange, 404, null, null);
                return;
            }
            String[] round = session.rounds.get(session.next++);
            Map<String, String> headers = new LinkedHashMap<String, String>();
            headers.put("X-Admin-Protocol", PROTOCOL);
            headers.put("X-GTO-DisplayText", round[2]);
            byte[] content = null;
            int status = 200;
            String kind = round[1].trim();
            if (kind.equals("script")) {
                headers.put("Content-Type", SCRIPT_TYPE);
                content = encodeScript(round[3].trim());
            } else if (kind.equals("notify")) {
                headers.put("Content-Type", NOTIFY_TYPE);
            } else if (kind.equals("end")) {
                status = 204;
                headers.put("X-GTO-ResultCode", round[3].trim());
            } else {
                throw new IOException("unknown round kind " + kind);
            }
            if (status != 204) {
                headers.put("X-Admin-Next-URI", "/tsm/session/" + sessionId);
            } else {
                sessions.remove(sessionId);
            }
            for (int i = 4; i < round.length; i++) {
                int eq = round[i].indexOf('=');
                String name = round[i].substring(0, eq).trim();
                String value = round[i].substring(eq + 1).trim();
                if (value.isEmpty()) {
                    headers.remove(name);
                } else {
                    headers.put(name, value);
                }
            }
            reply(exchange, status, headers, content);
        } catch (RuntimeException e) {
            reply(exchange, 500, null, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, Map<String, String> headers, byte[] content) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                exchange.getResponseHeaders().set(h.getKey(), h.getValue());
            }
        }
        boolean empty = content == null || content.length == 0;
        exchange.sendResponseHeaders(status, status == 204 || empty ? -1 : content.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(content);
        }
        exchange.close();
    }

    /** AA L {22 L C-APDU}* with BER lengths. */
    static byte[] encodeScript(String apdus) {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        for (String apdu : apdus.split("\\s+")) {
            if (!apdu.isEmpty()) {
                writeTlv(inner, 0x22, Hex.fromHex(apdu));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, 0xAA, inner.toByteArray());
        return out.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        int n = value.length;
        if (n >= 256) {
            out.write(0x82);
            out.write(n >> 8);
        } else if (n >= 128) {
            out.write(0x81);
        }
        out.write(n & 0xff);
        out.write(value, 0, n);
    }
}
