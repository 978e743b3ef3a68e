/*
 * Stand-in for the card issuer's 3-D Secure page (the ACS) that OnlineTopUpWebActivity posts to,
 * on com.sun.net.httpserver on loopback. It accepts the form POST of PaReq, TermUrl and MD and
 * answers the HTML page that asks the card holder for the one-time password; that page's form
 * posts PaRes and MD on to the TermUrl. A POST without the three fields gets 400. It never settles
 * a payment: the top-up gateway stand-in (NaradaGateway) keeps payments unpaid until the caller's
 * setPaid.
 */
package stubs.narada;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import stubs.Http;

public final class AcsServer implements HttpHandler {

    private HttpServer server;

    /** Starts the page on 127.0.0.1 (port 0: a free one). */
    public static AcsServer start(int port) throws IOException {
        AcsServer acs = new AcsServer();
        acs.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        acs.server.createContext("/acs", acs);
        acs.server.start();
        return acs;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("3-D Secure page stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    /** The address the gateway hands out as ACSUrl. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/acs";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = Http.parseQuery(new String(Http.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String paReq = form.get("PaReq");
        String termUrl = form.get("TermUrl");
        String md = form.get("MD");
        if (!"POST".equals(exchange.getRequestMethod()) || paReq == null || termUrl == null || md == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        // The authentication response names the request it answers.
        String paRes = Base64.getEncoder().encodeToString(("PaRes:" + paReq).getBytes(StandardCharsets.UTF_8));
        // The page's form posts the one-time password straight to the TermUrl, so this server
        // never checks it, and PaRes is only Base64 text with no signature. A 3-D Secure access
        // control server instead verifies the card holder itself and then sends on a PaRes that it
        // has signed.
        String page = "<html><head><title>3-D Secure</title></head><body>"
                + "<h3>Verified payment</h3><p>Enter the one-time password sent to your phone.</p>"
                + "<form method=\"post\" action=\"" + escape(termUrl) + "\">"
                + "<input type=\"password\" name=\"otp\"/>"
                + "<input type=\"hidden\" name=\"PaRes\" value=\"" + escape(paRes) + "\"/>"
                + "<input type=\"hidden\" name=\"MD\" value=\"" + escape(md) + "\"/>"
                + "<input type=\"submit\" value=\"Submit\"/></form></body></html>";
        send(exchange, page);
    }

    static void send(HttpExchange exchange, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
