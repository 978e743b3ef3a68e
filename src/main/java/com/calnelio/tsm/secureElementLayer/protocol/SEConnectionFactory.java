package com.calnelio.tsm.secureElementLayer.protocol;

import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.secureElementLayer.connection.DeviceFidelityConnection;
import com.calnelio.tsm.secureElementLayer.connection.FakeConnection;
import com.calnelio.tsm.secureElementLayer.connection.SimConnection;

/**
 * Holds one connection shared by the whole process and builds select APDUs for it.
 */
public class SEConnectionFactory {

    /**
     * Set once and never reset here. Configurations passed to later getInstance calls are ignored.
     */
    private static SEConnection instance = null;

    /**
     * Header of the SELECT by AID APDU command.
     * The APDU selecting an application is built by adding the length and the AID as body.
     */
    public static String APDU_CMD_SELECT_APP = "00A40400";

    /**
     * This method must be called to retrieve a secure element connection.
     * The connection is created once and then returned on each call.
     *
     * The used SEConfiguration for the factory is created by the application.
     * This object will be used only at the connection creation an shouldn't be updated later.
     * When no type is given, the first available connection is used.
     *
     * @param config User's selected configuration parameters to retrieve and create the right SEConnection implementation
     * @return the instance of SEConnection corresponding to the user's selected configuration parameters.
     * @throws java.lang.Exception if the type is unknown or unavailable
     */
    @SuppressWarnings("JavadocReference")
    public static SEConnection getInstance(SEConfiguration config) {
        try {
            if (instance == null) {
                // Simulation takes precedence over the requested type.
                if (config.isSimulated()) {
                    // Instantiate fake connection if simulated
                    instance = new FakeConnection(config);
                } else if (config.getType() == -1) {
                    // With no type given, SimConnection is created, or DeviceFidelityConnection
                    // where the OpenMobileAPI classes are missing.
                    if (instance == null) {
                        try {
                            instance = new SimConnection(config);
                        } catch (LinkageError unavailable) {
                            instance = null;
                        }
                    }
                    if (instance == null) {
                        instance = new DeviceFidelityConnection(config);
                    }
                } else {
                    if (config.getType() == SEConfiguration.SE_TYPE_SIM) {
                        instance = new SimConnection(config);
                    } else if (config.getType() == SEConfiguration.SE_TYPE_DF_USD_210) {
                        instance = new DeviceFidelityConnection(config);
                    } else {
                        // SE_TYPE_ESE, SE_TYPE_SIM_BRIDGE and unknown values end here.
                        throw new Exception("Impossible to instantiate the secure element connection. Type unknown or unavailable.");
                    }
                }
            }

            return instance;
        } catch (Throwable error) {
            // Rethrows the original throwable unchanged even though no exception is declared.
            throw sneakyThrow(error);
        }
    }

    /**
     * Retrieves the status words contained in the response APDU.
     *
     * @param response Response APDU
     * @return Status words contained in the response APDU (if null or length lesser than 2, return 0).
     */
    public static int getStatusWord(byte[] response) {
        int statusWord = 0;
        if (response != null) {
            if (response.length >= 2) {
                // SW1 and SW2 are combined unsigned. For example, ... 90 00 gives 0x9000 and ...
                // 6A 82 gives 0x6A82; null or a length below 2 gives 0.
                statusWord = ((response[response.length - 2] & 0xff) << 8) + (response[response.length - 1] & 0xff);
            }
        }
        return statusWord;
    }

    /**
     * Retrieves the status words contained in the response APDU in hexadecimal ASCII.
     *
     * @param response Response APDU
     * @return Status words contained in the response APDU in hexadecimal ASCII.
     */
    public static String getStatusWordHexaString(byte[] response) {
        String statusWord = "";
        if (response != null) {
            if (response.length >= 2) {
                statusWord = HexaUtils.IntegerToHexaStr(response[response.length - 2], 2)
                        + HexaUtils.IntegerToHexaStr(response[response.length - 1], 2);
            }
        }
        return statusWord;
    }

    /**
     * Checks if the response APDU ends with 0x90 0x00.
     * This can be useful to check a secure element answers TRUE(0x90 0x00)/ERROR(other) to a select or a single frame command.
     *
     * @param response Response APDU
     * @return true if the response APDU ends with 0x90 0x00
     */
    public static boolean isSuccess(byte[] response) {
        boolean check = false;
        if (response != null) {
            if (response.length >= 2) {
                // Compared with (byte) 0x90 because Java bytes are signed.
                if (response[response.length - 2] == (byte) 0x90 && response[response.length - 1] == 0x00) check = true;
            }
        }
        return check;
    }

    /**
     * Select the given AID.
     *
     * @param hexaAid AID in hexastring.
     *
     * @return Response APDU, or null if no connection has been created.
     */
    public static byte[] select(String hexaAid) throws Exception {
        byte[] response = null;

        // Without a created connection, null is returned and no APDU is built.
        if (instance != null) {
            // Creates the select APDU from the given AID considering its length in bytes
            // The lc is divided by 2 because of 2 hexaChar = 1 byte
            String apdu = SEConnectionFactory.APDU_CMD_SELECT_APP;
            // Example: AID "A00000000101" has 12 characters, so Lc is 6, "6" is padded to "06",
            // and the APDU is 00A4040006A00000000101.
            String lc = Integer.toHexString(hexaAid.length() / 2);
            // An odd-length lc is padded with a leading zero
            apdu = ((lc.length() % 2 != 0) ? apdu + "0" : apdu) + lc + hexaAid;

            response = instance.exchangeData(HexaUtils.HexaStrToByteArray(apdu));
        }

        return response;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
