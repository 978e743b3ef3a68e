/*
 * Request bodies for the passcode and customer-info calls. Gson serialises each public field as a
 * JSON key of the same name.
 */
package sg.selmelio.m1.wallet.rest;

public class ApiPayload {

    public static class ChangePasscodePayload {
        public String imsi;

        public String passcode;

        public boolean flag;
    }

    public static class VerifyCustInfoPayload {
        public String imsi;

        public String nric;
    }
}
