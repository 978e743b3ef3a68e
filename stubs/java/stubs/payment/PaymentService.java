/*
 * Stand-in for the top-up payment service that com.talritix.nfc.payment.GenericPayment posts its
 * forms to (MS_ProvideTopupFees, MS_PaymentWCCard, MS_PaymentWRecurrentId), over HTTPS on a
 * loopback port with the key in stubs/data/payment-service.p12 (the app trusts its certificate
 * through res/raw/mystore3.bks). Fees and the applications it serves come from its data file
 * (default stubs/data/payment-service.txt). A billing stand-in: it declines every payment until
 * the caller's setPaid(true). Replies are .asmx strings "status&code-or-value&...".
 */
package stubs.payment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.X25;

import stubs.Http;

public final class PaymentService {

    public static final String DEFAULT_DATA = "stubs/data/payment-service.txt";
    static final String KEYSTORE = "stubs/data/payment-service.p12";
    static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();
    static final String PATH = "/sslmss/msservices.asmx";

    private final Set<String> applications = new HashSet<String>();
    private final List<int[]> fees = new ArrayList<int[]>();
    private final AtomicInteger references = new AtomicInteger();
    private HttpsServer server;
    private volatile boolean paid;

    private PaymentService() {
    }

    /** Starts the service on a free loopback port with the data file at dataPath. */
    public static PaymentService start(String dataPath) throws Exception {
        return start(dataPath, 0);
    }

    static PaymentService start(String dataPath, int port) throws Exception {
        PaymentService s = new PaymentService();
        for (String line : Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("APPLICATION")) {
                s.applications.add(f[1]);
            } else if (f[0].equals("FEE")) {
                s.fees.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])});
            } else if (!f[0].isEmpty()) {
                throw new IOException(dataPath + ": bad line: " + line);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.server.createContext(PATH, s::handle);
        s.server.start();
        return s;
    }

    /** The base URL for the app's payment.url setting. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort() + PATH;
    }

    /** The payer's bank approves payments from now on (true) or declines them (false). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        byte[] body = Http.readAll(ex.getRequestBody());
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = ex.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1);
        String reply;
        if (method.equals("MS_ProvideTopupFees")) {
            reply = fee(form);
        } else if (method.equals("MS_PaymentWCCard") || method.equals("MS_PaymentWRecurrentId")) {
            reply = pay(form);
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                + reply.replace("&", "&amp;") + "</string>\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** 1&fee, or 0&9051 for an application it does not serve, 0&9050 for an amount no fee covers. */
    private String fee(Map<String, String> form) {
        if (!applications.contains(form.get("applicationId"))) {
            return "0&9051";
        }
        int amount;
        try {
            amount = Integer.parseInt(form.get("topupAmount"));
        } catch (NumberFormatException e) {
            return "0&9050";
        }
        for (int[] fee : fees) {
            if (amount > 0 && amount <= fee[0]) {
                return "1&" + fee[1];
            }
        }
        return "0&9050";
    }

    /**
     * Checks the application, the CRC of the nine input fields and the amount, then answers as the
     * payer's bank does: declined (AUTF) unless paid; approved with a new reference, or for mode 10
     * (3-D Secure) the page the payer must complete: ACS URL, PaReq, TermUrl, MD.
     */
    private String pay(Map<String, String> form) {
        String[] names = {"applicationId", "inputModeInd", "inputDataTxnAmt", "inputDataTxnRef", "inputPayType",
            "inputTransType", "inputCCNum", "inputCCDate", "inputCCVVV"};
        StringBuilder fields = new StringBuilder();
        for (String n : names) {
            fields.append(fields.length() > 0 ? "&" : "").append(form.get(n));
        }
        byte[] signed = fields.toString().getBytes(StandardCharsets.UTF_8);
        String amount = form.get("inputDataTxnAmt");
        if (!applications.contains(form.get("applicationId"))) {
            return "0&9051&unknown application";
        }
        if (!String.valueOf(X25.crc(signed, 0, signed.length)).equals(form.get("inputDataCrc"))) {
            return "0&9213&input data checksum mismatch";
        }
        if (amount == null || !amount.matches("\\d+\\.\\d\\d") || Double.parseDouble(amount) <= 0) {
            return "0&9512&invalid amount";
        }
        if (!paid) {
            return "0&AUTF&declined by the card issuer";
        }
        String ref = "MS" + form.get("inputDataTxnRef") + "-" + references.incrementAndGet();
        if ("10".equals(form.get("inputModeInd"))) {
            String base = url();
            String paReq = Base64.getEncoder().encodeToString((ref + "|" + amount).getBytes(StandardCharsets.UTF_8));
            return "1&" + ref + "&3DS&" + base + "/ACS&" + paReq + "&" + base + "/MS_3DSTerm&" + ref;
        }
        return "1&" + ref + "&approved " + amount + " SGD";
    }

    /** Runs the service: [port [data file]]; prints the URL for -Dpayment.url. */
    public static void main(String[] args) throws Exception {
        PaymentService s = start(args.length > 1 ? args[1] : DEFAULT_DATA, args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("payment.url=" + s.url());
    }
}
