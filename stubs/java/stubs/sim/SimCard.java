/*
 * Stand-in SIM behind the OpenMobileAPI stand-in (org.simalliance.openmobileapi). Its applets
 * answer from the plain text table named by the system property sim.applets (default
 * stubs/data/sim-applets.txt). A line is "AID COMMAND-HEX-PREFIX RESPONSE-HEX" ("*" as AID
 * matches any applet), "IMSI <digits>" gives the subscriber id, "ATR <hex>" the answer to reset;
 * "#" starts a comment. The longest matching command prefix wins (a line for the applet before a
 * "*" line of the same length); no match answers 6D00. An applet is present when a line names it.
 */
package stubs.sim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.Hex;

public final class SimCard {

    public static final String DEFAULT_TABLE = "stubs/data/sim-applets.txt";

    private static final byte[] INS_NOT_SUPPORTED = {0x6D, 0x00};

    private final List<String[]> lines = new ArrayList<String[]>();
    private final Set<String> applets = new HashSet<String>();
    private String imsi;
    private byte[] atr;

    private SimCard() {
    }

    /** Reads the table named by sim.applets. */
    public static SimCard load() {
        String path = System.getProperty("sim.applets", DEFAULT_TABLE);
        SimCard card = new SimCard();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                int hash = line.indexOf('#');
                String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (f.length == 2 && f[0].equals("IMSI")) {
                    card.imsi = f[1];
                } else if (f.length == 2 && f[0].equals("ATR")) {
                    card.atr = Hex.fromHex(f[1]);
                } else if (f.length == 3) {
                    String aid = f[0].toUpperCase();
                    card.lines.add(new String[] {aid, f[1].toUpperCase(), f[2].toUpperCase()});
                    if (!aid.equals("*")) {
                        card.applets.add(aid);
                    }
                } else if (f.length > 1 || !f[0].isEmpty()) {
                    throw new IOException(path + ": bad line: " + line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("SIM table " + path, e);
        }
        return card;
    }

    /** The subscriber id (IMSI) the table gives, or null. */
    public String getImsi() {
        return imsi;
    }

    public byte[] getAtr() {
        return atr == null ? null : atr.clone();
    }

    public boolean hasApplet(String hexAid) {
        return applets.contains(hexAid.toUpperCase());
    }

    /** The applet's answer to a command: the response of the longest matching prefix. */
    public byte[] answer(String hexAid, byte[] command) {
        String aid = hexAid.toUpperCase();
        String hex = Hex.toHex(command);
        String[] best = null;
        for (String[] line : lines) {
            boolean forApplet = line[0].equals(aid);
            if ((forApplet || line[0].equals("*")) && hex.startsWith(line[1])
                    && (best == null || line[1].length() > best[1].length()
                        || (line[1].length() == best[1].length() && forApplet))) {
                best = line;
            }
        }
        return best == null ? INS_NOT_SUPPORTED.clone() : Hex.fromHex(best[2]);
    }
}
