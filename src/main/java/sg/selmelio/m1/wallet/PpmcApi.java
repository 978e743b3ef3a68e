/*
 * Sends the prepaid-card server's four requests and returns its parsed JSON replies. Each public
 * method builds the shared id, deviceId, time and program query with query, then appends its own
 * parameters. It passes the result to call, which puts it after the base address and request path,
 * opens the connection, rejects any HTTP status other than 200 and parses the body as UTF-8 JSON.
 * The instance keeps no per-call state. getErrorResId turns a reply's status into a string
 * resource for the screens.
 */
package sg.selmelio.m1.wallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sg.com.m1.nfcwallet.R;
import sg.selmelio.m1.wallet.util.StreamUtils;

/**
 * Client of the prepaid-card server, for the prepaid MasterCard (program 1) and the Imagine AMEX
 * card (program 2). Every call is a GET of a query string under the server's address (the
 * ppmc.url setting); the values go into it as given (the callers pre-encode spaces as %20). The
 * reply is a JSON object whose "status" is "1" on success.
 */
public final class PpmcApi {

    /**
     * Used only when the ppmc.url system property is unset. call reads the property on every
     * request, so a change applies to the next call.
     */
    private static final String DEFAULT_URL = "https://prepaid.wallet-gateway.example/ppmc/";
    /**
     * Applied to both the connect and the read timeout, so a request can wait up to 30 s to
     * connect and then up to 30 s for each blocking read.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static PpmcApi instance;

    /**
     * Reply statuses that have a specific message. Every other status, "1" included, maps to the
     * generic activation error in getErrorResId.
     */
    private static final Map<String, Integer> errorMap = new HashMap<String, Integer>();

    static {
        errorMap.put("-1005", R.string.m1ppmc_err_locked);
        errorMap.put("-24003", R.string.m1ppmc_actvn_err_already_actvn);
    }

    private PpmcApi() {
    }

    public static synchronized PpmcApi getInstance() {
        if (instance == null) {
            instance = new PpmcApi();
        }
        return instance;
    }

    /** {"status", "balance"} of the account. */
    public JSONObject queryBalance2(String id, String deviceId, long time, int program) throws IOException, JSONException {
        return call("queryBalance", query(id, deviceId, time, program));
    }

    /** {"status", "statements": [{transactionDate, desc, debit, credit, balance, remarks}]}. */
    public JSONObject queryStatement2(String id, String deviceId, long time, int program) throws IOException, JSONException {
        return call("queryStatement", query(id, deviceId, time, program));
    }

    /** Status "1" when the password is right; "-1003" when it is wrong for an activated account. */
    public JSONObject login2(String id, String deviceId, String password, long time, int program) throws IOException, JSONException {
        // Same query as the balance call, with the password appended as given.
        return call("login", query(id, deviceId, time, program) + "&password=" + password);
    }

    /**
     * Activates the account with its activation code and sets the new password (and, for the
     * Imagine card, the user id and security question and answer; null leaves them out).
     */
    public JSONObject activateAndChangePassword2(String id, String deviceId, String code, String newPassword,
            boolean changePassword, String userId, String question, String answer, long time, int program)
            throws IOException, JSONException {
        StringBuilder sb = new StringBuilder(query(id, deviceId, time, program));
        // changePassword is written as the literal true or false by StringBuilder.append(boolean).
        sb.append("&code=").append(code).append("&newPassword=").append(newPassword)
                .append("&changePassword=").append(changePassword);
        // Each optional field is left out of the query entirely when null. An empty string is
        // still sent, as an empty value.
        if (userId != null) {
            sb.append("&userId=").append(userId);
        }
        if (question != null) {
            sb.append("&question=").append(question);
        }
        if (answer != null) {
            sb.append("&answer=").append(answer);
        }
        return call("activate", sb.toString());
    }

    /** The message of a reply status; the generic activation error for the others. */
    public int getErrorResId(String status) {
        Integer resId = errorMap.get(status);
        // For example, status "-1005" gives the locked message, while "-1003" or any unknown
        // status gives the generic activation error.
        return resId != null ? resId : R.string.m1ppmc_actvn_err_generic;
    }

    private static String query(String id, String deviceId, long time, int program) {
        // For example, id A, device D, time 5 and program 1 give id=A&deviceId=D&time=5&program=1,
        // with time written as plain decimal digits.
        return "id=" + id + "&deviceId=" + deviceId + "&time=" + time + "&program=" + program;
    }

    private static JSONObject call(String path, String query) throws IOException, JSONException {
        // path is appended directly to the base, so the base must end with the separator.
        String base = System.getProperty("ppmc.url", DEFAULT_URL);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path + "?" + query).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        InputStream in = null;
        try {
            // getResponseCode sends the request and waits for the status line. Anything but 200
            // becomes an IOException before the body is read, so callers never receive the body of
            // a non-200 reply.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("prepaid-card server answered HTTP " + code);
            }
            in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtils.copyStream(in, out);
            // JSONObject throws JSONException when the body is not a single JSON object, for
            // example an array or an HTML page.
            return new JSONObject(new String(out.toByteArray(), "UTF-8"));
        } finally {
            // Runs on success and on every exception. in is still null when the status check
            // threw; the connection is released in either case.
            StreamUtils.closeInputStream(in);
            connection.disconnect();
        }
    }
}
