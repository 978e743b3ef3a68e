/*
 * Stand-in for the online top-up gateway that NaradaClient posts to (the narada.url setting), on
 * com.sun.net.httpserver on loopback, with the 3-D Secure page stand-in (AcsServer) beside it.
 * A payment service: payments stay unpaid until the caller's setPaid.
 *
 * A request is the form field message=<XML>: a Request with a Header (ProcessingCode, MessageHash,
 * SessionKey) and a Body. The gateway unwraps SessionKey with its private key (RSA/PKCS1),
 * decrypts Body (AES/ECB/PKCS5) and checks MessageHash (SHA1withRSA over the plain body) with the
 * app's public key; the reply is the same envelope: ErrorCode (NO_DATA on success) and
 * ErrorDetails, a fresh AES key wrapped for the app, MessageHash signed with the gateway key and
 * the encrypted Body. Keys: stubs/data/narada/gateway_pvt.der (PKCS#8) and app_pub.der (X.509),
 * the halves of the app's res/raw/ycs_pub and ycs_pvt.
 *
 * Processing codes: MOSTTP (top-up request), MOGTTP (pay by card: the 3-D Secure data), MOCTTP
 * (status of a TxnRefNo: "Transaction Pending" until setPaid, then "Transaction Success", which
 * adds the amount to the balance, or "Transaction Failed"), M1OPUR (card details for UID and
 * password). Accounts come from a plain text file (default stubs/data/narada-gateway.txt).
 */
package stubs.narada;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import stubs.Http;

public final class NaradaGateway implements HttpHandler {

    public static final String DEFAULT_DATA = "stubs/data/narada-gateway.txt";
    static final String GATEWAY_KEY = "stubs/data/narada/gateway_pvt.der";
    static final String APP_KEY = "stubs/data/narada/app_pub.der";
    static final String PATH = "/NaradaService/naradarouter";

    private static final class Account {
        String cardStatus;
        BigDecimal balance;
        String lastCardNumber;
        String cardNumber;
        String cvv;
        String expiry;
        String password;
        String error;
    }

    private static final class Payment {
        String uid;
        BigDecimal amount;
        String card;
        boolean storeCard;
        boolean cardSent;
        String status = "Transaction Pending";
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, String> declines = new HashMap<String, String>();
    private final Map<String, Payment> payments = new HashMap<String, Payment>();
    private String fee = "0";
    private Boolean paid;
    private PrivateKey gatewayKey;
    private PublicKey appKey;
    private HttpServer server;
    private AcsServer acs;

    /** Starts the gateway on 127.0.0.1 (port 0: a free one) and the 3-D Secure page on a free port. */
    public static NaradaGateway start(int port, String dataPath) throws IOException, GeneralSecurityException {
        NaradaGateway gateway = new NaradaGateway();
        gateway.load(Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8));
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        gateway.gatewayKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(GATEWAY_KEY))));
        gateway.appKey = rsa.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(Paths.get(APP_KEY))));
        gateway.acs = AcsServer.start(0);
        gateway.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        gateway.server.createContext(PATH, gateway);
        gateway.server.createContext("/term", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The 3-D Secure page's answer: the payment waits for its settlement.
                Http.readAll(exchange.getRequestBody());
                AcsServer.send(exchange, "<html><body><p>Your payment is being processed.</p></body></html>");
            }
        });
        gateway.server.start();
        return gateway;
    }

    public static void main(String[] args) throws Exception {
        NaradaGateway gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DEFAULT_DATA);
        System.out.println("top-up gateway stand-in: -Dnarada.url=" + gateway.getUrl());
    }

    /** The address for the narada.url setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Settles every card payment sent so far and from now on: paid, or refused. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void stop() {
        server.stop(0);
        acs.stop();
    }

    private void load(List<String> lines) throws IOException {
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] f = trimmed.split("\\s+");
            if (f[0].equals("account") && (f.length == 9 || f.length == 10)) {
                Account account = new Account();
                account.cardStatus = f[2];
                account.balance = new BigDecimal(f[3]);
                account.lastCardNumber = f[4];
                account.cardNumber = f[5];
                account.cvv = f[6];
                account.expiry = f[7];
                account.password = f[8];
                account.error = f.length == 10 ? f[9] : null;
                accounts.put(f[1], account);
            } else if (f[0].equals("fee") && f.length == 2) {
                fee = f[1];
            } else if (f[0].equals("decline") && f.length == 3) {
                declines.put(f[1], f[2]);
            } else {
                throw new IOException("bad line: " + line);
            }
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String message = Http.parseQuery(new String(Http.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).get("message");
            Document request = parse(message);
            String code = text(request, "ProcessingCode");
            byte[] aesKey = rsa(Cipher.DECRYPT_MODE, gatewayKey, Base64.getDecoder().decode(text(request, "SessionKey")));
            byte[] data = aes(Cipher.DECRYPT_MODE, aesKey, Base64.getDecoder().decode(text(request, "Body")));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(appKey);
            verifier.update(data);
            if (!verifier.verify(Base64.getDecoder().decode(text(request, "MessageHash")))) {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
                return;
            }
            Document body = parse("<Request>" + new String(data, StandardCharsets.UTF_8) + "</Request>");
            StringBuilder reply = new StringBuilder();
            String error;
            synchronized (this) {
                error = answer(code, body, reply);
            }
            reply(exchange, error, error == null ? "<Response>" + reply + "</Response>" : "NO_DATA");
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    /** Writes the reply fields for one request; returns its error code, or null. */
    private String answer(String code, Document body, StringBuilder reply) {
        if (code.equals("MOSTTP")) {
            Account account = accounts.get(text(body, "UID"));
            String ref = text(body, "TxnRefNo");
            if (account == null) {
                return "UNREGS";
            } else if (account.error != null) {
                return account.error;
            } else if (payments.containsKey(ref)) {
                return "DUPTXN";
            }
            Payment payment = new Payment();
            payment.uid = text(body, "UID");
            payment.amount = new BigDecimal(text(body, "TopUpAmt"));
            payments.put(ref, payment);
            field(reply, "CardStatus", account.cardStatus);
            field(reply, "Balance", account.balance.toPlainString());
            field(reply, "TopUpFee", fee);
            field(reply, "TotalAmount", payment.amount.add(new BigDecimal(fee)).toPlainString());
            field(reply, "LastCardNumber", account.lastCardNumber);
        } else if (code.equals("MOGTTP")) {
            String ref = text(body, "TxnRefNo");
            Payment payment = payments.get(ref);
            if (payment == null) {
                return "019";
            }
            // ReplacementFlag N pays with the stored card; O and R with the card given, which
            // StoreFlag 1 keeps as the stored card once paid.
            boolean stored = "N".equals(text(body, "ReplacementFlag"));
            payment.card = stored ? accounts.get(payment.uid).lastCardNumber : text(body, "CreditCardNumber");
            payment.storeCard = !stored && "1".equals(text(body, "StoreFlag"));
            if (declines.containsKey(payment.card)) {
                return declines.get(payment.card);
            }
            payment.cardSent = true;
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            field(reply, "ACSUrl", acs.getUrl());
            field(reply, "PayerAuthenticationReq", Base64.getEncoder().encodeToString(("PaReq:" + ref + ":" + text(body, "TotalAmount")).getBytes(StandardCharsets.UTF_8)));
            field(reply, "TelemoneyTermUrl", base + "/term");
            field(reply, "MerchantData", ref);
            field(reply, "YCsStatusUrl", base + PATH);
        } else if (code.equals("MOCTTP")) {
            Payment payment = payments.get(text(body, "TxnRefNo"));
            if (payment == null) {
                return "019";
            }
            if (payment.cardSent && paid != null && payment.status.equals("Transaction Pending")) {
                payment.status = paid ? "Transaction Success" : "Transaction Failed";
                if (paid) {
                    Account account = accounts.get(payment.uid);
                    account.balance = account.balance.add(payment.amount);
                    if (payment.storeCard) {
                        account.lastCardNumber = payment.card;
                    }
                }
            }
            field(reply, "Status", payment.status);
            field(reply, "Message", payment.status);
        } else if (code.equals("M1OPUR")) {
            Account account = accounts.get(text(body, "UID"));
            if (account == null) {
                return "UNREGS";
            } else if (!account.password.equals(text(body, "Password"))) {
                return "WRGPAS";
            }
            field(reply, "CardNumber", account.cardNumber);
            field(reply, "Cvv", account.cvv);
            field(reply, "CardExpiryDate", account.expiry);
        } else {
            return "110";
        }
        return null;
    }

    private void reply(HttpExchange exchange, String error, String body) throws IOException, GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        byte[] plain = body.getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(gatewayKey);
        signer.update(plain);
        Base64.Encoder b64 = Base64.getEncoder();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Header>"
                + "<ErrorCode>" + (error == null ? "NO_DATA" : error) + "</ErrorCode>"
                + "<ErrorDetails>" + (error == null ? "NO_DATA" : "Error " + error) + "</ErrorDetails>"
                + "<MessageHash>" + b64.encodeToString(signer.sign()) + "</MessageHash>"
                + "<SessionKey>" + b64.encodeToString(rsa(Cipher.ENCRYPT_MODE, appKey, key.getEncoded())) + "</SessionKey>"
                + "</Header><Body>" + b64.encodeToString(aes(Cipher.ENCRYPT_MODE, key.getEncoded(), plain)) + "</Body></Response>";
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static void field(StringBuilder reply, String name, String value) {
        reply.append('<').append(name).append('>').append(AcsServer.escape(value)).append("</").append(name).append('>');
    }

    private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    private static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The text of the first element of that name, "" when there is none. */
    private static String text(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagName(name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
