/*
 * Stand-in for the talritix top-up authentication server that com.talritix.nfc.authserver.Connection
 * talks to, on a loopback socket. Packets are framed 0x02 ... 0x04 with 0x10-escaping; a 48-byte
 * little-endian header (type at 10, code at 12, payload length at 26, payload CRC at 32, header CRC
 * at 46; CRC-16/X-25); a payload [connection id][data length][data]. A reply carries the request's
 * code + 1, and its data starts with a result: 0 done, 1 unknown card, 2 card blacklisted or
 * expired, 3 the card already holds the credit last issued to it, 4 refused.
 * The cards it serves (CAN, state, amount paid for but not yet on the card) and their loyalty-area
 * commands come from its data file (default stubs/data/auth-server.txt); amounts stay while it runs.
 * The card commands it builds use this stand-in's own layout: read purse 90 32 03 00 08 <terminal
 * random>; credit 90 24 00 00 0B <amount, 3 bytes> <the card's challenge>, whose receipt from the
 * card starts with the card's new balance (3 bytes).
 */
package stubs.authserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Hex;
import stubs.X25;

public final class AuthServer {

    public static final String DEFAULT_DATA = "stubs/data/auth-server.txt";

    static final class Card {
        String state;
        int outstanding;
        int issuedBalance = -1;
        int issuedAmount;
        List<byte[]> loyalty = new ArrayList<byte[]>();
    }

    /** What one connection has learnt: the card it serves, its balance and the randoms. */
    static final class Session {
        String can;
        int balance = -1;
        byte[] random = new byte[8];
        byte[] challenge = new byte[8];
    }

    private final Map<String, Card> cards = new HashMap<String, Card>();
    private final SecureRandom rng = new SecureRandom();
    private ServerSocket socket;

    private AuthServer() {
    }

    /** Starts the server on a free loopback port with the data file at dataPath. */
    public static AuthServer start(String dataPath) throws IOException {
        return start(dataPath, 0);
    }

    static AuthServer start(String dataPath, int port) throws IOException {
        final AuthServer s = new AuthServer();
        for (String line : Files.readAllLines(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("CARD") && f.length == 4) {
                Card c = s.card(f[1]);
                c.state = f[2];
                c.outstanding = Integer.parseInt(f[3]);
            } else if (f[0].equals("LOYALTY") && f.length == 3) {
                s.card(f[1]).loyalty.add(Hex.fromHex(f[2]));
            } else if (!f[0].isEmpty()) {
                throw new IOException(dataPath + ": bad line: " + line);
            }
        }
        s.socket = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!s.socket.isClosed()) {
                try {
                    final Socket client = s.socket.accept();
                    Thread c = new Thread(() -> s.serve(client), "auth-server-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "auth-server");
        t.setDaemon(true);
        t.start();
        return s;
    }

    private Card card(String can) {
        Card c = cards.get(can);
        if (c == null) {
            c = new Card();
            cards.put(can, c);
        }
        return c;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve(Socket client) {
        Session session = new Session();
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            ByteArrayOutputStream frame = null;
            for (int b; (b = in.read()) >= 0; ) {
                if (b == 2) {
                    frame = new ByteArrayOutputStream();
                } else if (b == 4 && frame != null) {
                    byte[] reply = answer(session, unescape(frame.toByteArray()));
                    frame = null;
                    if (reply != null) {
                        out.write(escape(reply));
                        out.flush();
                    }
                } else if (frame != null) {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /** The reply packet to one request packet, or null for a damaged or unknown request. */
    byte[] answer(Session session, byte[] req) {
        if (req.length < 56 || le(req, 46, 2) != X25.crc(req, 0, 46)
                || le(req, 26, 4) != req.length - 48 || le(req, 32, 2) != X25.crc(req, 48, req.length - 48)) {
            return null;
        }
        int code = le(req, 12, 4);
        int length = le(req, 52, 4);
        int start = code == 0x10000002 ? 57 : 56; // a credit receipt has a byte 12 before its data
        byte[] data = Arrays.copyOfRange(req, start, Math.min(req.length, start + length));
        synchronized (this) {
            switch (code) {
            case 0x43: // terminal random
                rng.nextBytes(session.random);
                return reply(req, code, session.random.length, session.random);
            case 0x26: // secure read purse command for the card's challenge
                session.challenge = Arrays.copyOf(data, 8);
                return reply(req, code, 13, concat(Hex.fromHex("9032030008"), session.random));
            case 0x28: // the card's purse record
                return reply(req, code, 5, purse(session, data));
            case 0x32: // credit: amount paid now (data 4-7), command loading all the card is owed
                return credit(session, req, code, le(data, 4, 4));
            case 0x10000002: // the card's credit receipt
                return reply(req, code, 1, new byte[] {receipt(session, data)});
            case 0x20000000: { // outstanding amount of a CAN
                session.can = Hex.toHex(Arrays.copyOf(data, 8));
                Card c = cards.get(session.can);
                byte[] d = concat(new byte[] {(byte) (c == null ? 1 : 0)}, toLe(c == null ? 0 : c.outstanding));
                return reply(req, code, d.length, d);
            }
            case 0x34: { // the loyalty-area commands for the card
                Card c = session.can == null ? null : cards.get(session.can);
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                d.write(c == null ? 1 : 0);
                for (byte[] apdu : c == null ? new ArrayList<byte[]>() : c.loyalty) {
                    d.write(apdu.length);
                    d.write(apdu, 0, apdu.length);
                }
                return reply(req, code, d.size(), d.toByteArray());
            }
            default:
                return null;
            }
        }
    }

    /** Checks the purse record (CAN at 8, balance at 2, expiry day at 24); result + outstanding. */
    private byte[] purse(Session session, byte[] rec) {
        if (rec.length < 62) {
            return new byte[] {4, 0, 0, 0, 0};
        }
        session.can = Hex.toHex(Arrays.copyOfRange(rec, 8, 16));
        session.balance = be(rec, 2, 3);
        Card c = cards.get(session.can);
        byte result = 0;
        if (c == null) {
            result = 1;
        } else if (!c.state.equals("active") || LocalDate.of(1995, 1, 1).plusDays(be(rec, 24, 2)).isBefore(LocalDate.now())) {
            result = 2;
        } else if (c.issuedBalance >= 0 && session.balance == c.issuedBalance + c.issuedAmount) {
            c.outstanding -= c.issuedAmount;
            c.issuedBalance = -1;
            result = 3;
        }
        return concat(new byte[] {result}, toLe(c == null ? 0 : c.outstanding));
    }

    private byte[] credit(Session session, byte[] req, int code, int paid) {
        Card c = session.can == null ? null : cards.get(session.can);
        if (c == null || !c.state.equals("active")) {
            return reply(req, code, 0, new byte[] {4});
        }
        c.outstanding += paid;
        c.issuedAmount = c.outstanding;
        c.issuedBalance = session.balance;
        int a = c.outstanding;
        byte[] cmd = concat(Hex.fromHex("902400000B"), new byte[] {(byte) (a >> 16), (byte) (a >> 8), (byte) a}, session.challenge);
        // the data length counts the command only: the result byte goes before it
        return reply(req, code, cmd.length, concat(new byte[] {0}, cmd));
    }

    private byte receipt(Session session, byte[] receipt) {
        Card c = session.can == null ? null : cards.get(session.can);
        if (c == null || c.issuedBalance < 0 || receipt.length < 3
                || be(receipt, 0, 3) != c.issuedBalance + c.issuedAmount) {
            return 4;
        }
        c.outstanding -= c.issuedAmount;
        c.issuedBalance = -1;
        return 0;
    }

    /** Header of the request with the reply's code, lengths and CRCs; payload id, length, body. */
    static byte[] reply(byte[] req, int code, int length, byte[] body) {
        byte[] p = new byte[56 + body.length];
        System.arraycopy(req, 0, p, 0, 48);
        System.arraycopy(req, 48, p, 48, 4);
        putLe(p, 12, 4, code + 1);
        putLe(p, 26, 4, p.length - 48);
        putLe(p, 52, 4, length);
        System.arraycopy(body, 0, p, 56, body.length);
        putLe(p, 32, 2, X25.crc(p, 48, p.length - 48));
        putLe(p, 46, 2, X25.crc(p, 0, 46));
        return p;
    }

    static byte[] escape(byte[] p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        for (byte b : p) {
            if (b == 2 || b == 4 || b == 16) {
                out.write(16);
                out.write(b == 2 ? 1 : b == 4 ? 0 : 16);
            } else {
                out.write(b);
            }
        }
        out.write(4);
        return out.toByteArray();
    }

    static byte[] unescape(byte[] f) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < f.length; i++) {
            if (f[i] == 16 && i + 1 < f.length) {
                i++;
                out.write(f[i] == 1 ? 2 : f[i] == 0 ? 4 : f[i]);
            } else {
                out.write(f[i]);
            }
        }
        return out.toByteArray();
    }

    static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    static int be(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[off + i] & 0xFF);
        }
        return v;
    }

    static void putLe(byte[] b, int off, int n, int v) {
        for (int i = 0; i < n; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    static byte[] toLe(int v) {
        byte[] b = new byte[4];
        putLe(b, 0, 4, v);
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Runs the server: [port [data file]]; prints the settings for -Dauth.host / -Dauth.port. */
    public static void main(String[] args) throws Exception {
        AuthServer s = start(args.length > 1 ? args[1] : DEFAULT_DATA, args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("auth.host=127.0.0.1 auth.port=" + s.port());
        Thread.currentThread().join();
    }
}
