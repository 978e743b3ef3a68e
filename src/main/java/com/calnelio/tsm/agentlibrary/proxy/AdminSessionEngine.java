/*
 * Runs a remote administration session for a secure element on a dedicated thread. run() takes
 * requests from the shared SessionManager, and for each one repeats HTTP rounds. Each round builds
 * the URL and request headers, sends the request with any encoded APDU responses from the previous
 * round, and checks the reply's status, headers and body in fetchHttpResponse. When the reply is a
 * script, executeApduScript sends its commands to the secure element. The methods share the
 * SessionManager singleton and the sessionResult, forcedResult, contentKind and seConnection
 * fields. The public secure element methods refuse to work while running is set. At the end the
 * result is combined with the server result code and any forced result, and is passed to the
 * Notification listener.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import android.graphics.Bitmap;
import android.os.Looper;

import com.calnelio.tsm.agentlibrary.notification.Notification;
import com.calnelio.tsm.agentlibrary.notification.UserInfo;
import com.calnelio.tsm.agentlibrary.notification.UserNotification;
import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.common.utils.debug.Logs;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * This class is run in a separate thread and is responsible for running a
 * remote administration session with the secure element.
 *
 */
final class AdminSessionEngine implements Runnable {
    /**
     * Captured at the start of run() and read by usedMemory(), so usedMemory only works once run()
     * has begun.
     */
    private Runtime runtime;
    /**
     * The three figures below are taken right after a requested collection at the start of run();
     * every [MEMORY] log line prints its difference against them.
     */
    private long freeMemoryAtInit;
    private long maxMemoryAtInit;
    private long totalMemoryAtInit;
    /**
     * Outcome code shared by every step. 7 is set at the start of each request and each round; 0
     * means the server ended the session; 1 is a connection error and the only value that is
     * retried; values of 1000 and above end the round loop. Helpers set it before throwing, so the
     * catch in run() reads it to decide what happens next.
     */
    private int sessionResult;
    /**
     * A new connection is built in every round of run() and dropped again in closeHttpResources
     * from the finally block.
     */
    private HttpConnection httpConnection;
    /**
     * Body stream of the current response; fetchHttpResponse opens it and closeHttpResources
     * closes it and sets it back to null.
     */
    private InputStream responseStream;
    private OutputStream requestStream;
    /**
     * Raw body of a script response. executeApduScript releases it after parsing and
     * closeHttpResources releases it after each round.
     */
    private byte[] responseBody;
    /**
     * Encoded R-APDU script from the last executeApduScript. While it is non-null, the next
     * request carries it as the body with X-Admin-Script-Status ok. Rounds that are not scripts
     * reset it to null.
     */
    private byte[] responseScript;
    /**
     * True on the first round of a request and on a retry; while it is set, the stored URL is used
     * unchanged instead of being rebuilt from X-Admin-Next-URI.
     */
    private boolean firstRequest;
    /**
     * Set by handleRetry so that the retried request carries X-Admin-Resume: true; cleared as soon
     * as that header has been added.
     */
    private boolean resumeRequested;
    /**
     * Set by requestAbort. It is checked after each APDU and after each round, so an abort takes
     * effect at those points only.
     */
    private boolean abortRequested;
    /**
     * True from the start of run() until just after the end notification; exchangeApdu,
     * openSecureElement, closeSecureElement, getUniqueId and getSeVersions throw while it is set.
     */
    private boolean running;
    private boolean sessionActive;
    /**
     * Shared SessionManager singleton that holds the request queue, the send and receive queues,
     * the counters and the values reported to the application.
     */
    private SessionManager state;
    private Logs logs;
    /**
     * Secure element channel. It is opened on demand by getSeUid, executeApduScript or
     * openSecureElement, and set back to null by closeSeConnection, closeSecureElement, or
     * getSeUid after it has read the UID.
     */
    private SEConnection seConnection = null;
    private Notification notification;
    private UserNotification userNotification;
    /**
     * Created at the start of run() and set to null at its end; fetchHttpResponse refills it from
     * the extended response headers in each round.
     */
    private UserInfo userInfo;
    /**
     * isLogUsed gates every log call in this class; the configuration also supplies the default
     * URL.
     */
    private Configuration configuration = null;
    /**
     * C-APDUs parsed from the current script body; its size is the total used in progress
     * percentages and log counts.
     */
    private Vector commands;
    /**
     * R-APDUs collected in command order while a script runs; a new Vector is created each time a
     * script body is read.
     */
    private Vector responses;
    /**
     * When it is positive it replaces the final result in run(): 1 after a 3xx or 4xx status, 3
     * after an abort. It is reset to 0 for each request.
     */
    private int forcedResult;
    /**
     * Kind of the last response: 0 is a card content script, 1 is a user notification, 2 is a 204
     * that still names a next URI. Only 0 leads to script execution; 1 makes the next request
     * carry X-Admin-Script-Status ok without a body.
     */
    private int contentKind;
    /**
     * Time of the previous server response, or the start of the run; the next fetch logs the time
     * since then as local processing time.
     */
    private long lastTimestamp;

    /**
     * Constructor.
     * @param configuration the configuration
     * @param notification the notification
     * @param userNotification the user notification
     */
    public AdminSessionEngine(final Configuration configuration,
            final Notification notification,
            final UserNotification userNotification) {
        // The two listeners may be replaced later through the setters; run() reads the fields each
        // time it notifies.
        this.notification = notification;
        this.userNotification = userNotification;
        this.abortRequested = false;
        this.configuration = configuration;
        // The engine and the shared session state are given the same configuration.
        this.state = SessionManager.getInstance();
        this.state.setConfiguration(configuration);
        this.logs = Logs.getInstance();
        seConnection = null;
    }

    /**
     * Decode and extract the AID from X-Admin-Targeted-Application received.
     * @param xadminTargeted X-Admin-Targeted-Application in HTTP header
     * @return the AID or an empty string if X-Admin-Targeted-Application is malformed
     */
    private static String translateAid(final String xadminTargeted) {
        // The AID stays empty when the header is too short, has a slash in either part, or is
        // null, because any exception falls into the catch.
        String aid = "";
        String rid;
        String pix;

        try {
            // Characters 6 to 15 form a 10-character RID. The character at index 16 is skipped,
            // and everything from index 17 onward is the PIX. For example, a 20-character value
            // yields the 10 RID characters followed by the 3 characters at indexes 17 to 19.
            rid = xadminTargeted.substring(6, 16);
            // With exactly 16 or 17 characters the PIX is empty, and the AID is the RID alone.
            if (xadminTargeted.length() > 17) {
                pix = xadminTargeted.substring(17, xadminTargeted.length());
            } else {
                pix = "";
            }
            // A slash in either piece rejects the value and leaves the AID empty.
            if ((rid.indexOf('/') == -1) && (pix.indexOf('/') == -1)) {
                aid = rid + pix;
            }
        } catch (Exception e) {
            aid = "";
        }

        // Callers treat the empty string as "no AID", so an unusable header never replaces a
        // stored target AID.
        return aid;
    }

    /**
     * Resend the request.
     *
     * @param request the current request
     */
    private void handleRetry(final Request request) {
        // retryNumber counts the retries still allowed, and it is decremented on every call. Starting at
        // 2, failures retry twice, log "Last attempt." on the second retry, and on the third
        // failure log the end of the session. retryNumber then drops to -1, which ends the request loop
        // in run().
        if (request.retryNumber > 0) {
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "RETRY MODE\n"
                    + "Should wait "
                    + request.retryDelay
                    / 1000L
                    + " seconds before trying"
                    + " again...");
                if (request.retryNumber == 1) {
                    logs.appendln(
                        "--> pal <-- ",
                        "Last attempt.");
                } else {
                    logs.appendln(
                        "--> pal <-- ",
                        "Remaining retry number = "
                        + (request.retryNumber - 1));
                }
            }
            // Result 1 becomes 7 again, so the loop condition in run() stays true and another
            // round follows. firstRequest makes that round reuse the stored URL instead of a next
            // URI, and resumeRequested adds X-Admin-Resume to it.
            sessionResult = 7;
            firstRequest = true;
            resumeRequested = true;
            try {
                // retryDelay is in milliseconds; the log above divides it by 1000 to show seconds. An
                // interrupted sleep only shortens the wait.
                if (request.retryDelay > 0) {
                    Thread.sleep(request.retryDelay);
                }
            } catch (Exception ignore) {
                // ignored
            }
        } else {
            // With no retries left, status 0 is written to the shared state and sessionResult
            // stays 1. The decrement below then takes retryNumber below zero, which ends the loop.
            state.setStatus(0);
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "END OF SESSION\n"
                    + "The administration session FAILED because "
                    + "of a connection issue.");
            }
        }
        request.retryNumber--;
    }

    /**
     * Codes of 1000 and above end the request loop in run() and are never replaced by the server's
     * result code.
     */
    private static boolean isErrorCode(final int res) {
        return res >= 1000;
    }

    /**
     * -1 is the value both counters hold until a script has been parsed in the current round.
     */
    private void resetApduCounts() {
        state.setCommandApduCount(-1);
        state.setResponseApduCount(-1);
    }

    /**
     * Get the HTTP Response from the TSM.
     *
     * @throws Exception if an error occurs
     */
    private void fetchHttpResponse() throws Exception {
        // Send time of the request, used for the server response time logs in both the success
        // path and the failure path.
        long timeStamp = 0;

        // Handle Response
        if (configuration.isLogUsed()) {
            logs.appendln(
                "--> pal <-- ",
                "Sending request and waiting for response...\n");
        }
        try {

            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    ">>> getHTTPResponse begin ");
            }
            // Clears what the previous round left in the shared receive queue before this response
            // fills it.
            state.getReceiveQueue().clear();
            timeStamp = System.currentTimeMillis();
            // Time since the previous response, which covers local work such as running the last
            // script and building this request.
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "[PERFORMANCE] - PAL - Time total of data processing = "
                    + (System.currentTimeMillis() - lastTimestamp) + " ms");
            }
            // execute sends the request and returns the HTTP status. Any exception up to the
            // content length becomes result 1, which run() passes to handleRetry.
            state.getReceiveQueue().setStatusCode(httpConnection.execute());

            // Marks the response time that the next round uses for its local processing log.
            lastTimestamp = System.currentTimeMillis();
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "[PERFORMANCE] - Server - Time to get the response from the server = "
                    + (System.currentTimeMillis() - timeStamp) + " ms");
                logs.appendln("--> pal <-- ", "HTTP Response Response Code = "
                        + state.getReceiveQueue().getStatusCode());
            }

            // The length is cast to int; -1 is later treated as unknown, and the body is then read
            // to the end of the stream.
            state.getReceiveQueue().setContentLength(
                    (int) httpConnection.getContentLength());
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response HTTP_FIELD_CONTENTLENGTH = "
                    + state.getReceiveQueue().getContentLength());
            }

        } catch (Exception e) {

            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "[PERFORMANCE - Server - Time to get the response from the server = "
                    + (System.currentTimeMillis() - timeStamp) + " ms");
            }
            // Result 1 is the only code that makes run() retry.
            sessionResult = 1;
            throw new Exception("Connection error while sending"
                    + " the next request.\n" + e);
        }
        if (configuration.isLogUsed()) {
            logs.appendln(
                "--> pal <-- ",
                "Response received.\n"
                + "Checking HTTP header fields...\n");
        }

        try {

            // Each header is copied into the receive queue and then into the shared state and
            // userInfo. An exception anywhere in this block is also reported as a connection error
            // with result 1.
            state.getReceiveQueue().setNextUri(
                    httpConnection.getHeader("X-Admin-Next-URI"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response X-Admin-Next-URI = "
                    + state.getReceiveQueue().getNextUri());
            }
            state.getReceiveQueue().setProtocol(
                    httpConnection.getHeader("X-Admin-Protocol"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response X-Admin-Protocol = "
                    + state.getReceiveQueue().getProtocol());
            }
            state.getReceiveQueue().setContentType(
                httpConnection.getHeader("Content-Type"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response Content-Type = "
                    + state.getReceiveQueue().getContentType());
            }
            // translateAid reduces the raw targeted application header to an AID and returns an
            // empty string when it cannot.
            state.getReceiveQueue().setTargetAid(
                translateAid(
                    httpConnection.getHeader("X-Admin-Targeted-Application")));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response AID received X-Admin-Targeted-Application = "
                    + httpConnection.getHeader("X-Admin-Targeted-Application"));
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response AID translated X-Admin-Targeted-Application = "
                    + state.getReceiveQueue().getTargetAid());
            }
            // An empty AID leaves the target AID stored by an earlier round unchanged.
            if (!state.getReceiveQueue().getTargetAid().equals("")) {
                state.setTargetAid(
                    state.getReceiveQueue().getTargetAid());
            }
            // fetch extended properties
            state.getReceiveQueue().setTitle(
                httpConnection.getHeader("X-GTO-DisplayTitle"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response Text Title: X-GTO-DisplayTitle = "
                    + state.getReceiveQueue().getTitle());
            }
            state.getReceiveQueue().setText(
                httpConnection.getHeader("X-GTO-DisplayText"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response Text : X-GTO-DisplayText = "
                    + state.getReceiveQueue().getText());
            }
            try {

                // A missing or non-numeric total APDU count becomes 0 instead of failing the
                // round.
                state.getReceiveQueue().setTotalApdu(
                    Integer.parseInt(
                            httpConnection.getHeader("X-GTO-TotalApdu")));
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "HTTP Response total APDU : X-GTO-TotalApdu = "
                        + state.getReceiveQueue().getTotalApdu());
                }
            } catch (Exception e) {
                state.getReceiveQueue().setTotalApdu(0);
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "HTTP Response total APDU INVALID: X-GTO-TotalApdu = "
                        + httpConnection.getHeader("X-GTO-TotalApdu"));
                }
            }
            state.getReceiveQueue().setLogoUrl(
                httpConnection.getHeader("X-GTO-Logo"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response service Icon URL: X-GTO-Logo = "
                    + state.getReceiveQueue().getLogoUrl());
            }
            try {
                // On a missing or non-numeric result code only a log line is written; no value is
                // set here and the round continues.
                state.getReceiveQueue().setResultCode(
                    Integer.parseInt(
                            httpConnection.getHeader("X-GTO-ResultCode")));
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "HTTP Response Result Code : X-GTO-ResultCode = "
                        + state.getReceiveQueue().getResultCode());
                }
            } catch (Exception e) {
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "HTTP Response total APDU INVALID: X-GTO-ResultCode = "
                        + httpConnection.getHeader("X-GTO-ResultCode"));
                }
            }
            state.getReceiveQueue().setInstanceAid(
                httpConnection.getHeader("X-GTO-InstanceAID"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response Instance AID: X-GTO-InstanceAID = "
                    + state.getReceiveQueue().getInstanceAid());
            }
            state.getReceiveQueue().setSoId(
                httpConnection.getHeader("X-GTO-SOID"));
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "HTTP Response X-GTO-SOID = "
                    + state.getReceiveQueue().getSoId());
            }
            // Copies this round's server result code into the shared state; at the end, run() may
            // report it in place of the session result.
            state.setServerResultCode(state.getReceiveQueue().getResultCode());
            state.setInstanceAid(state.getReceiveQueue().getInstanceAid());
            state.setSoId(state.getReceiveQueue().getSoId());
            state.setTitle(state.getReceiveQueue().getTitle());
            state.setText(state.getReceiveQueue().getText());
            // extended properties sent to the app on the phone
            if (!state.getTitle().equalsIgnoreCase("")) {
                userInfo.setTitle(state.getTitle());
            } else {
                userInfo.setTitle(null);
            }
            if (!state.getText().equalsIgnoreCase("")) {
                userInfo.setText(state.getText());
            } else {
                userInfo.setText(null);
            }
            if (!state.getInstanceAid().equalsIgnoreCase("")) {
                userInfo.setInstanceAID(state.getInstanceAid());
            } else {
                userInfo.setInstanceAID(null);
            }
            if (!state.getSoId().equalsIgnoreCase("")) {
                userInfo.setSoID(state.getSoId());
            } else {
                userInfo.setSoID(null);
            }
            // The logo is fetched only when this response names a logo URL, and the shared state
            // keeps that URL when it differs from the stored one.
            if (!state.getReceiveQueue().getLogoUrl().equals("")) {
                if (!(state.getReceiveQueue().getLogoUrl().equals(
                        state.getLogoUrl()))) {
                    state.setLogoUrl(state.getReceiveQueue().getLogoUrl());
                }
                Bitmap logo;
                if (!state.getLogoUrl().equals("")) {
                    // Whatever getLogo returns, null included, is stored in userInfo; only the log
                    // line depends on whether it is null.
                    final LogoLoader loader =
                        new LogoLoader(state.getLogoUrl());
                    loader.download();
                    logo = loader.getLogo();
                    if (configuration.isLogUsed()) {
                        if (logo != null) {
                            logs.appendln("--> pal <-- ", "> logo loaded");
                        } else {
                            logs.appendln("--> pal <-- ", "> logo not available");
                        }
                    }
                } else {
                    logo = null;
                }
                userInfo.setLogo(logo);
            } else {
                userInfo.setLogo(null);
            }

            // send the notification
            if (userNotification != null && !userInfo.isEmpty()) {

                if (configuration.isLogUsed()) {
                    logs.appendln("--> pal <-- ", "notify A");
                }
                // A copy: the next round rewrites userInfo while the listener may still read it.
                userNotification.notifyUserInfo(new UserInfo(userInfo));

            }
            // Copies the header's total APDU count to the shared state; a missing or invalid
            // header gives 0.
            if (state.getReceiveQueue().getTotalApdu() != 0) {
                state.setTotalApdu(state.getReceiveQueue().getTotalApdu());
            } else {
                state.setTotalApdu(0);
            }
        } catch (Exception e) {
            sessionResult = 1;
            throw new Exception("Connection error while reading"
                    + " the HTTP header fields.\n" + e);
        }
        // Status checks run only after every header has been stored. A 204 with no next URI ends
        // the session normally: result 0 and an empty message, which run() logs as ok.
        if (state.getReceiveQueue().getStatusCode() == 204
            && state.getReceiveQueue().getNextUri().equals("")) {
            sessionResult = 0;

            throw new Exception("");
        } else if (state.getReceiveQueue().getStatusCode() >= 300
            && state.getReceiveQueue().getStatusCode() < 500) {
            // 3xx and 4xx statuses give 1020 and force the final result to 1. Because 1020 is at
            // least 1000, the round loop ends without a retry.
            sessionResult = 1020;
            forcedResult = 1;
            throw new Exception(
                "Bad HTTP response status code (= "
                + state.getReceiveQueue().getStatusCode()
                + ")\n."
                + " The OTA session will be stopped.");
        } else if (state.getReceiveQueue().getStatusCode() != 200
            && state.getReceiveQueue().getStatusCode() != 204) {
            // Any other status besides 200 and 204, such as a 5xx, gives result 1, so run()
            // retries it.
            sessionResult = 1;
            throw new Exception(
                "Bad HTTP response status code (= "
                + state.getReceiveQueue().getStatusCode()
                + ")\n");
        } else {
            // Only a 200 is checked for protocol and content type; a 204 that names a next URI
            // skips both.
            if (state.getReceiveQueue().getStatusCode() == 200) {
                if (configuration.isLogUsed()) {
                    logs.appendln(
                            "--> pal <-- ",
                            "HTTP status _ OK");
                }
                if (configuration.isLogUsed()) {
                    if (state.getReceiveQueue().getProtocol() == null) {
                        logs.appendln(
                            "--> pal <-- ",
                            "HTTPResponse.userAgent: null");
                    } else {
                        logs.appendln(
                            "--> pal <-- ",
                            "HTTPResponse.userAgent: "
                            + state.getReceiveQueue().getProtocol());
                    }
                }
                // A 200 response must name the same remote admin protocol that every request
                // sends; otherwise result 1021 ends the loop.
                if (!state.getReceiveQueue().getProtocol().equals(
                    "globalplatform-remote-admin/1.0")) {
                    sessionResult = 1021;
                    throw new Exception(
                        "The field Admin-Protocol in the HTTP response"
                        + " is not consistent.\n = "
                        + state.getReceiveQueue().getProtocol());
                }
                if (configuration.isLogUsed()) {
                    logs.appendln(
                            "--> pal <-- ",
                            "HTTPResponse.contentType: "
                            + state.getReceiveQueue().getContentType());
                }
                // Content-Type selects contentKind; a content type outside the two accepted values
                // fails with 1022.
                if (state.getReceiveQueue().getContentType().equals(
                    "application/vnd.globalplatform.card-content-mgt;version=1.0")) {
                    contentKind = 0;
                } else if (state.getReceiveQueue().getContentType().equals(
                    "application/vnd.gemalto.user-notification/1.0")) {
                    contentKind = 1;
                } else {
                    sessionResult = 1022;
                    throw new Exception(
                        "The field Content-Type in the HTTP response is not"
                        + " consistent.\n = "
                        + state.getReceiveQueue().getContentType());

                }
            } else {
                // A 204 that names a next URI has no body to process, and the session simply moves
                // on to that URI.
                contentKind = 2;
            }
        }

        // Only scripts have a body read. A length of -1 is unknown, so the stream is still read to
        // its end.
        if (contentKind == 0) {
            if (state.getReceiveQueue().getContentLength() > 0
                || state.getReceiveQueue().getContentLength() == -1) {

                // read the response body
                responseBody = null;
                // The old script data is dropped and a collection is requested before the new body
                // is buffered.
                commands = null;
                responses = null;
                System.gc();
                responses = new Vector();

                try {

                    final ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream();
                    int b;
                    responseStream = httpConnection.getContent();

                    // Reads one byte at a time until the end of the stream. If a declared length
                    // does not match the bytes read, the round fails with result 1.
                    while ((b = responseStream.read()) != -1) {
                        byteArrayOutputStream.write(b);
                    }
                    responseBody = byteArrayOutputStream.toByteArray();
                    if (state.getReceiveQueue().getContentLength() > 0
                        && responseBody.length
                            != state.getReceiveQueue().getContentLength()) {
                        sessionResult = 1;
                        throw new Exception(
                            "Error while getting the body from the HTTP"
                            + " response.\n");
                    }
                    // After a read of unknown length, the stored length becomes the real byte
                    // count, and executeApduScript checks it before parsing.
                    state.getReceiveQueue().setContentLength(responseBody.length);
                    byteArrayOutputStream.close();
                    if (configuration.isLogUsed()) {
                        if (state.getReceiveQueue().getContentLength() > 0) {
                            logs.appendln(
                                    "--> pal <-- ", "HTTP Response BODY = ");
                            // Bodies over 2024 bytes are not dumped to the log as hex.
                            if (state.getReceiveQueue().getContentLength() > 2024) {
                                logs.appendln(
                                        "--> pal <-- ", "- too big to display. Max is: 2024 -");
                            } else {
                                logs.appendln(
                                        "--> pal <-- ",
                                        HexaUtils.ByteArrayToHexaStr(
                                                responseBody, " "));
                            }
                        }
                    }
                } catch (Exception e) {
                    sessionResult = 1;
                    throw new Exception(
                        "Error while getting the body from the HTTP"
                        + " response.\n" + e);
                }
            } else if (state.getCurrentRequest().url.equals("")) {
                sessionResult = 1023;
                throw new Exception(
                    "The HTTP response is not consistent. The"
                    + " body is empty and there is no NEXT-URI\n");
            }
        }
        if (configuration.isLogUsed()) {
            logs.appendln(
                    "--> pal <-- ",
                    "<<< END getHTTPResponse, session_result:"
                    + sessionResult);
        }
    }

    /**
     * Opens the secure element if needed, reads its unique ID and closes the connection again, so
     * the next secure element access has to reopen it. An open failure sets 1030 and a read
     * failure sets 1031.
     */
    private String getSeUid() throws Exception {
        String uid = "";

        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ", "GETUID BEGIN");
        }
        try {
            if (seConnection == null) {
                seConnection = SEConnectionFactory.getInstance(null);
                seConnection.open();
            }
        } catch (Exception e) {
            sessionResult = 1030;
            if (configuration.isLogUsed()) {
                logs.appendln("--> pal <-- ", "Exception while opening ");
            }
            throw new Exception(
                "Error while opening a connection with the secure element.\n"
                + e);
        }
        try {
            if (seConnection != null) {
                // The connection is closed only after a successful read; when getUniqueID throws,
                // seConnection stays open.
                uid = seConnection.getUniqueID();
                closeSeConnection();
            }
        } catch (Exception e) {
            sessionResult = 1031;
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "Could not get the UID of the secure element." + e);
            }
            throw new Exception(
                "Could not get the UID of the secure element." + e);
        }
        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ", "GETUID END");
        }
        // The UID stays empty if seConnection is still null after the open step.
        return uid;
    }

    /**
     * Sends the parsed script to the secure element one command at a time and in order. Each reply
     * is wrapped in an ApduResponse, with the last flag set only for the final command. Execution
     * stops after the first response with an error status, or after an abort. The collected
     * responses are encoded into responseScript for the next request. Parse, open, exchange and
     * encoding failures set 1010, 1011, 1015 and 1016, each of which ends the round loop.
     */
    private void executeApduScript() throws Exception {
        ApduCommand command = null;
        boolean stop;
        int progress;
        long timeStamp;
        ApduResponse response = null;

        // analyse the body and extract the C-APDU
        if (state.getReceiveQueue().getContentLength() > 0) {
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "Parsing the APDU commands script...\n");
            }
            timeStamp = System.currentTimeMillis();
            try {
                commands = ApduCommand.parseScript(responseBody);
                // The raw body is released as soon as it has been parsed.
                responseBody = null;
            } catch (Exception e) {
                sessionResult = 1010;
                throw new Exception("Error while parsing the APDU "
                        + "script.\n" + e);
            }
            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "[PERFORMANCE] - PAL - Time for parsing APDU commands from the body = "
                    + (System.currentTimeMillis() - timeStamp) + " ms");
            }

            if (commands != null) {
                // commandApduCount holds the number of commands, shown as the total in "n/total" logs.
                state.setCommandApduCount(commands.size());
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "Number of C-APDU in the script = "
                        + commands.size());
                }
            }
            timeStamp = System.currentTimeMillis();
            try {
                // An open connection is reused. getSeUid closes its own connection, so a script
                // that follows it opens a new one here.
                if (seConnection == null) {
                    seConnection = SEConnectionFactory.getInstance(null);
                    seConnection.open();
                }
            } catch (Exception e) {
                sessionResult = 1011;
                if (configuration.isLogUsed()) {
                    logs.appendln("--> pal <-- ", "Exception while opening");
                }
                throw new Exception(
                    "Error while opening a connection with"
                    + " the secure element.\n" + e);
            }

            if (configuration.isLogUsed()) {
                logs.appendln(
                    "--> pal <-- ",
                    "Sending APDU commands to the SE...\n");
            }
            stop = false;
            // Progress is reported as 0 before any command is sent.
            if (userNotification != null) {
               progress = 0;
               userNotification.notifyProgress(progress);
            }
            int i = 0;
            while (true) {
                try {
                    // The loop ends after the last command, after an error status, or on abort.
                    if (stop || i >= commands.size()) {
                        break;
                    }
                    // The sequence number is reset to 0 in every round of run(), so it counts the
                    // commands sent in this round and numbers the n/total logs.
                    state.incremSequenceNumber();
                    command = (ApduCommand) commands.elementAt(i);
                    if (configuration.isLogUsed()) {
                        logs.appendln(
                                "--> pal <-- ",
                                "APDU Command number "
                                + (state.getSequenceNumber())
                                + "/"
                                + state.getCommandApduCount());
                    }
                    // Without an open connection, a null reply is handed to ApduResponse.
                    response =
                        new ApduResponse(
                                (seConnection != null
                                    ? seConnection.exchangeData(
                                            command.getData())
                                        : null), command
                                    .getExpectedLength(),
                                    i == commands.size() - 1);

                    responses.addElement(response);
                    // An error status stops the loop only after that response has been stored, so
                    // it is still encoded and sent to the server.
                    stop = response.isStatusError();
                    i++;
                    if (userNotification != null) {
                        // Percentage of commands sent, truncated: 3 of 8 commands gives (int)(3 /
                        // 8 * 100) = (int)37.5 = 37.
                        progress =
                            (commands.size() > 0
                            ? (int) (((float) state
                            .getSequenceNumber()) / commands.size() * 100.0f)
                            : -1);
                        userNotification.notifyProgress(progress);
                    }
                    // An abort stops the script after the current command; run() then sees the
                    // same flag and ends the session.
                    if (abortRequested) {
                        if (configuration.isLogUsed()) {
                            logs.appendln(
                                "--> pal <-- ",
                                " <!>  >Iteration aborted by the client...");
                        }
                        stop = true;
                    }
                } catch (Exception e) {
                    // Any exception during an exchange fails the round with 1015, which ends the
                    // round loop without a retry.
                    sessionResult = 1015;
                    if (configuration.isLogUsed()) {
                        logs.appendln(
                                "--> pal <-- ",
                                "Error while executing the APDU command. " + e);
                    }
                    throw new Exception(
                            "Error while executing the APDU command. "
                            + (state.getSequenceNumber())
                            + "/"
                            + state.getCommandApduCount()
                            + "\n" + e);
                }
            }
            if (configuration.isLogUsed()) {
                logs.appendln(
                        "--> pal <-- ",
                        "[PERFORMANCE] - PAL - Time for executing APDU commands = "
                        + (System.currentTimeMillis() - timeStamp) + " ms");

                logs.appendln(
                        "--> pal <-- ",
                        "Constructing APDU responses script...\n");
            }
            timeStamp = System.currentTimeMillis();
            try {
                // Encodes every collected response, including a final one with an error status.
                responseScript = ApduCommand.encodeResponses(responses);
            } catch (Exception e) {
                sessionResult = 1016;
                throw new Exception(
                        "Error while creating the APDU response script.\n"
                        + e);
            }
            if (configuration.isLogUsed()) {
                logs.appendln(
                        "--> pal <-- ",
                        "[PERFORMANCE] - PAL - Time for creating a response script with APDU = "
                        + (System.currentTimeMillis() - timeStamp) + " ms");
            }
            if (responses != null) {
                // responseApduCount holds the number of R-APDUs actually produced, which can be fewer than
                // the commands when execution stopped early.
                state.setResponseApduCount(responses.size());
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "Number of R-APDU in the response script = "
                        + responses.size());
                }
            }
        }
        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ", ">>>end of apdu execution");
        }
    }

    /**
     * Called from the finally block of every round in run(). It closes the body stream, drops the
     * connection and body, then requests a collection.
     */
    private void closeHttpResources() {

        // Close HTTP resources
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (Exception ignore) {
                // ignore exceptions
            }
            responseStream = null;
        }
        if (httpConnection != null) {
            httpConnection = null;
        }
        responseBody = null;
        System.gc();
    }

    /**
     * Close errors are ignored and the field is set to null even when close throws, so the next
     * open creates a new connection.
     */
    private void closeSeConnection() {
        if (seConnection != null) {
            try {
                seConnection.close();
            } catch (Exception ignore) {
                // ignore exceptions
            }
            seConnection = null;
        }
    }

    /**
     * Heap in use now; run() subtracts the usage measured at the start to log growth.
     */
    private long usedMemory() {
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Stop immediately the running administration session.
     */
    public final void abortSession() {
        // 1100 is at least 1000, so the round loop in run() stops, and forcedResult 3 becomes the
        // final result.
        sessionResult = 1100;
        forcedResult = 3;
    }

    /**
     * Set the current notification listener.
     *
     * @param notification the current notification listener
     */
    public final void setNotification(final Notification notification) {
        // run() reads this field only when the session ends, so a listener set during a session
        // receives the end notification.
        this.notification = notification;
    }

    /**
     * Set the current user notification listener.
     *
     * @param userNotification the current user notification listener
     */
    public final void setUserNotification(
            final UserNotification userNotification) {
        // Takes effect from the next progress or user info notification in a running session.
        this.userNotification = userNotification;
    }

    /**
     * Send the APDU data to the secure element and get the result.
     *
     * @param apdu the APDU data
     * @return the APDU result
     * @throws Exception if an error occurs
     */
    public final byte[] exchangeApdu(final byte[] apdu)
            throws Exception {
        // Usable only between sessions and only after openSecureElement, because run() sets
        // running and uses the same connection field.
        if (running) {
            throw new Exception("Impossible to access the secure element"
                    + " while the agent is running.");
        }
        if (seConnection == null) {
            throw new Exception("Secure element not opened.");
        }
        // The connection stays open after the exchange; closeSecureElement releases it.
        return seConnection.exchangeData(apdu);
    }

    /**
     * Request to abort the administration session.
     */
    public final void requestAbort() {
        // Only sets a flag; the running session reacts after the current APDU or round.
        abortRequested = true;
    }

    /**
     * Tell if the Agent is running or not.
     *
     * @return a boolean that is set if the Agent is running
     */
    public final boolean isRunning() {
        return running;
    }

    /**
     * Open a connection with the secure element.
     * @throws Exception if the secure element is running
     */
    public final void openSecureElement() throws Exception {
        // Same guard as the other public secure element methods: they may not run while the engine
        // thread holds the connection.
        if (running) {
            throw new Exception("Impossible to access the secure element"
                    + " while the agent is running.");
        }
        // Does nothing if a connection is already open, whichever method opened it.
        if (seConnection == null) {
            seConnection = SEConnectionFactory.getInstance(null);
            seConnection.open();
        }
    }

    /**
     * Close the connection with the secure element.
     * @throws Exception if the secure element is running
     */
    @SneakyThrows
    public final void closeSecureElement() {
        // SneakyThrows lets the checked exceptions here leave the method without a throws clause,
        // so callers are not forced to catch them.
        if (running) {
            throw new Exception("Impossible to access the secure element"
                    + " while the agent is running.");
        }
        if (seConnection != null) {
            seConnection.close();
            seConnection = null;
        }
    }

    /**
     * Get the unique card identifier.
     * @return the card UID
     *
     * @throws Exception if a technical error occurs
     */
    public final String getUniqueId() throws Exception {
        // Unlike getSeUid, leaves the connection open, and it needs openSecureElement to have been
        // called first.
        if (running) {
            throw new Exception("Impossible to access the secure element"
                    + " while the agent is running.");
        }
        if (seConnection == null) {
            throw new Exception("Secure element not opened.");
        }
        return seConnection.getUniqueID();
    }

    /**
     * Get the card versions.
     * @return the card versions
     *
     * @throws Exception if a technical error occurs
     */
    public final String getSeVersions() throws Exception {
        if (running) {
            throw new Exception("Impossible to access the secure element"
                    + " while the agent is running.");
        }
        if (seConnection == null) {
            throw new Exception("Secure element not opened.");
        }
        // Needs an open connection and no running session, like getUniqueId.
        return seConnection.getVersions();
    }

    /**
     * Entry point of the engine thread. It handles queued requests until none is left or one
     * fails, then reports a single result. Each request runs a loop of rounds. Each round builds
     * the URL, sends the request with the last response script, reads the response and runs any
     * script. The finally block retries connection errors and releases the HTTP resources.
     */
    @Override
    public final void run() {
        // Prepared here and quit just before run() returns.
        Looper.prepare();
        Object session;

        // Initialize the session
        running = true;
        // All per-session fields are reset, because the same engine object keeps them between
        // runs.
        sessionResult = 0;
        firstRequest = true;
        sessionActive = false;
        resumeRequested = false;
        abortRequested = false;
        responseBody = null;
        responseScript = null;
        httpConnection = null;
        responseStream = null;
        requestStream = null;

        // Marks an engine as running in the shared state until setEngineRunning(0) near the end.
        state.setEngineRunning(1);
        contentKind = 0;

        // Memory baselines are taken just after a requested collection.
        runtime = Runtime.getRuntime();
        System.gc();
        freeMemoryAtInit = runtime.freeMemory();
        maxMemoryAtInit = runtime.maxMemory();
        totalMemoryAtInit = runtime.totalMemory();
        if (configuration.isLogUsed()) {
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - Max memory @init = "
                + maxMemoryAtInit);
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - Total memory @init = "
                + totalMemoryAtInit);
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - Free memory @init = "
                + freeMemoryAtInit);
        }
        // Heap in use at the start; every "memory used" log line is measured from it.
        long memoryAtStart = totalMemoryAtInit - freeMemoryAtInit;

        // New UserInfo for this run; fetchHttpResponse fills it in each round.
        userInfo = new UserInfo();

        resetApduCounts();
        if (configuration.isLogUsed()) {
            logs.appendln(
                "--> pal <-- ",
                ">Engine is running: "
                + this.getClass().toString());
        }
        // A null from findRequest means there is nothing to run: result 5 and no server result
        // code.
        session = state.findRequest();
        if (session == null) {
            sessionResult = 5;
            // no session of this run sets a server result code
            state.setServerResultCode(-1);
            if (configuration.isLogUsed()) {
                logs.appendln("--> pal <-- ", ">Engine END: no session found");
            }
        }
        // Start time for the local processing log of the first fetch.
        lastTimestamp = System.currentTimeMillis();
        while (session != null) {
            if (configuration.isLogUsed()) {
                logs.appendln("--> pal <-- ", ".1. get not null session");
            }
            // Each request starts at 7 so that the round loop below runs, and forcedResult from an
            // earlier request is cleared.
            sessionResult = 7;
            forcedResult = 0;
            firstRequest = true;
            // Only Request objects are processed.
            if (session instanceof Request) {

                if (configuration.isLogUsed()) {
                    logs.appendln("--> pal <-- ", ".2. session detected");
                    logs.appendln(
                        "--> pal <-- ",
                        "Connection library version: Android 1.2.4");
                }
                // Read the secure element UID if it is not known yet
                try {
                    // The UID is read only when the request carries no identifier. A failure is
                    // only logged, and the session continues with the existing seUid.
                    if (state.getCurrentRequest().seUid.equals("")) {
                        // If getSeUid fails it leaves 1030 or 1031 in sessionResult, and that
                        // error code keeps the round loop below from starting for this request.
                        state.getCurrentRequest().seUid = getSeUid();
                    }
                } catch (Exception e) {
                    if (configuration.isLogUsed()) {
                        logs.appendln(
                                "--> pal <-- ",
                                "Secure Element exception: " + e);
                    }
                }

                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "[MEMORY] - PAL - Session to start");
                    logs.appendln(
                        "--> pal <-- ",
                        "[MEMORY] - PAL - DELTA Max memory = "
                        + (runtime.maxMemory() - maxMemoryAtInit));
                    logs.appendln(
                        "--> pal <-- ",
                        "[MEMORY] - PAL - DELTA Total memory = "
                        + (runtime.totalMemory() - totalMemoryAtInit));
                    logs.appendln(
                        "--> pal <-- ",
                        "[MEMORY] - PAL - DELTA Free memory = "
                        + (runtime.freeMemory() - freeMemoryAtInit));
                    logs.appendln(
                        "--> pal <-- ",
                        "[MEMORY] - PAL - memory used @session >>> "
                        + (usedMemory() - memoryAtStart));
                }
                final Request queuedRequest = (Request) session;

                // Verify if Default URL has been defined
                if (configuration != null) {
                    if (configuration.getDefaultURL() != null) {
                        state.setDefaultUrl(configuration.getDefaultURL());
                    }
                }
                state.enqueueRequest(queuedRequest);
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "\t<host>: " + queuedRequest.getHost() + "\n");
                    logs.appendln(
                        "--> pal <-- ",
                        "\t<ID>: " + queuedRequest.seUid + "\n");
                    logs.appendln(
                        "--> pal <-- ",
                        "\t<rDealy>: " + queuedRequest.retryDelay + "\n");
                    logs.appendln(
                        "--> pal <-- ",
                        "\t<rNumber>: " + queuedRequest.retryNumber + "\n");
                    logs.appendln(
                            "--> pal <-- ",
                            "\t<state>: " + 0 + "\n");
                    logs.appendln(
                        "--> pal <-- ",
                        "\t<URI>: " + queuedRequest.url + "\n");
                }

                // Counters for this request start at zero; incremRequestCount numbers its rounds.
                state.setRequestCount(0);
                state.setTotalApdu(0);

                firstRequest = true;
                sessionActive = false;

                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        ".2b. clean the last apdu responses");
                }

                state.resetBuffer();
                if (configuration.isLogUsed()) {
                    logs.appendln(
                        "--> pal <-- ",
                        "retry: " + state.getCurrentRequest().retryNumber);
                    logs.appendln(
                        "--> pal <-- ",
                        "session: " + sessionResult);
                }
                // Rounds continue while retries remain, the server has not ended the session with
                // 0, and no error code of 1000 or above is set.
                while (state.getCurrentRequest().retryNumber >= 0
                    && sessionResult != 0
                    && !isErrorCode(sessionResult)) {

                    // Sequence numbers restart in each round, so they number only this round's
                    // script commands.
                    state.setSequenceNumber(0);

                    state.incremRequestCount();

                    // Reset to 7 each round, so a 1 from a retried round does not carry over, and
                    // an exception that sets no code becomes 1042 in the catch.
                    sessionResult = 7;
                    if (configuration.isLogUsed()) {
                        logs.appendln(
                            "--> pal <-- ",
                            "REQUEST number "
                            + (state.getRequestCount()));
                        logs.appendln(
                            "--> pal <-- ",
                            ".3. start the session...");
                    }
                    try {

                        if (configuration.isLogUsed()) {
                            logs.appendln("--> pal <-- ", ".4. get the url");
                        }
                        try {
                            if (!firstRequest) {
                                String url = state.getCurrentRequest().url;
                                final String host = state.getCurrentRequest().url;
                                final String nextUri = state.getReceiveQueue().getNextUri();
                                if (nextUri.equals("")) {
                                    url = "";
                                } else if (nextUri.length() < 4
                                    || nextUri.substring(0, 4).toLowerCase()
                                            .indexOf("http")
                                    == -1) {
                                    if (nextUri.length() > 0
                                        && nextUri.substring(0, 1).equals("/")) {
                                        // A leading slash replaces the whole path: the URL is cut
                                        // at the first slash after "://".
                                        final int httpPos = host.indexOf("://");
                                        if (httpPos != -1) {
                                            final int hostPos =
                                                host.indexOf("/", httpPos + 3);
                                            if (hostPos != -1) {
                                                url = host.substring(0, hostPos)
                                                    + nextUri;
                                            } else {
                                                url = host + nextUri;
                                            }
                                        } else {
                                            // Without "://", the slash path is appended to the
                                            // current URL, minus one trailing slash so that it is
                                            // not doubled.
                                            if (host.length() > 0
                                                && host.substring(
                                                        host.length() - 1,
                                                        host.length())
                                                    .equals("/")) {
                                                url = host.substring(
                                                    0,
                                                    host.length() - 1)
                                                    + nextUri;
                                            } else {
                                                url = host + nextUri;
                                            }
                                        }
                                    } else {
                                        // A next URI without a leading slash is appended to the
                                        // full current URL, with a separating slash added if one
                                        // is missing.
                                        if (host.length() > 0
                                            && host.substring(
                                                    host.length() - 1,
                                                    host.length())
                                                .equals("/")) {
                                            url = host + nextUri;
                                        } else {
                                            url = host + "/" + nextUri;
                                        }
                                    }
                                } else {
                                    url = nextUri;
                                }
                                state.getCurrentRequest().url = url;
                            }
                        } catch (Exception e) {
                            // 1040 is an error code, so a failure while building the URL ends the
                            // loop.
                            sessionResult = 1040;
                            throw new Exception("Error while constructing next URL"
                                    + e);
                        }
                        if (configuration.isLogUsed()) {
                            logs.appendln("--> pal <-- ", ".5. build next request");
                        }
                        if (configuration.isLogUsed()) {
                            logs.appendln(
                                "--> pal <-- ",
                                ">>>Constructing next request...\n");
                        }

                        // The send queue records what this request carries for the shared state.
                        state.getSendQueue().clear();
                        try {
                            // An empty URL, or one shorter than 4 characters, fails here with
                            // result 1, so it goes through handleRetry like a connection error.
                            if (state.getCurrentRequest().url.equals("")) {
                                throw new Exception("The URL for the request is empty.\n");
                            }
                            if (state.getCurrentRequest().url.length() < 4) {
                                throw new Exception("The URL for the request is not consistent.\n");
                            }

                            httpConnection = new HttpConnection();
                            if (configuration.isLogUsed()) {
                                logs.appendln(
                                   "--> pal <-- ",
                                   "HTTP Request URL = "
                                   + state.getCurrentRequest().url);
                            }
                            httpConnection.setUrl(
                                state.getCurrentRequest().url);
                            if (configuration.isLogUsed()) {
                                logs.appendln(
                                    "--> pal <-- ",
                                    "HTTP Request: user-agent = proxyMidlet");
                            }
                            // Every request carries these fixed headers; the protocol value is the
                            // one a 200 response must echo back.
                            httpConnection.addHeader("user-agent",
                                "proxyMidlet");

                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ",
                                    "HTTP Request X-Admin-From = "
                                    + state.getCurrentRequest().seUid);
                            }
                            // X-Admin-From carries the secure element identifier that came with
                            // the request or was read before the loop.
                            httpConnection.addHeader("X-Admin-From",
                                state.getCurrentRequest().seUid);

                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ",
                                    "HTTP Request X-Admin-Protocol = "
                                    + "globalplatform-remote-admin/1.0");
                            }
                            httpConnection.addHeader("X-Admin-Protocol",
                                "globalplatform-remote-admin/1.0");
                            state.getSendQueue().setProtocol(
                                    "globalplatform-remote-admin/1.0");

                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ",
                                    "HTTP Request Host = "
                                    + state.getCurrentRequest().getHost());
                            }
                            httpConnection.addHeader("Host",
                                state.getCurrentRequest().getHost());

                            // Only the first request after a failed round carries X-Admin-Resume,
                            // because the flag is cleared once it is used.
                            if (resumeRequested) {
                                if (configuration.isLogUsed()) {
                                    logs.appendln("--> pal <-- ",
                                        "HTTP Request X-Admin-Resume = true");
                                }
                                httpConnection.addHeader("X-Admin-Resume",
                                    "true");
                                resumeRequested = false;
                            }
                        } catch (Exception e) {
                            sessionResult = 1;
                            throw new Exception(
                                "Error while constructing the next request.\n" + e);
                        }

                        // add the response script or the 'ok' status if needed.
                        if (responseScript != null) {
                            try {
                                if (configuration.isLogUsed()) {
                                    logs.appendln(
                                            "--> pal <-- ",
                                            "HTTP Request: user-agent = proxyMidlet");
                                }
                                httpConnection.addHeader("user-agent",
                                    "proxyMidlet");

                                if (configuration.isLogUsed()) {
                                    logs.appendln(
                                        "--> pal <-- ",
                                        "HTTP Request X-Admin-Script-Status = ok");
                                }
                                httpConnection.addHeader(
                                  "X-Admin-Script-Status",
                                  "ok");

                                if (configuration.isLogUsed()) {
                                    logs.appendln(
                                            "--> pal <-- ",
                                            "HTTP Request Content-Type = "
                                            + "application/vnd.globalplatform.card-content-mgt-response;version=1.0");
                                }
                                httpConnection.addHeader("Content-Type",
                                    "application/vnd.globalplatform.card-content-mgt-response;version=1.0");
                                state.getSendQueue().setContentType(
                                        "application/vnd.globalplatform.card-content-mgt-response;version=1.0");
                                state.getSendQueue().setContentLength(
                                        responseScript.length);
                                // The body is the whole encoded response script from the last
                                // executeApduScript.
                                httpConnection.setBody(responseScript);
                                if (state.getSendQueue().getContentLength() > 0) {
                                    if (configuration.isLogUsed()) {
                                        logs.appendln("--> pal <-- ",
                                            "HTTP Request BODY = ");
                                        logs.appendln("--> pal <-- ",
                                            HexaUtils.ByteArrayToHexaStr(
                                                responseScript, " "));
                                    }
                                }

                            } catch (Exception e) {
                                sessionResult = 1;
                                if (configuration.isLogUsed()) {
                                    logs.appendln(
                                        "--> pal <-- ",
                                        "Error while adding the response script"
                                        + " in the next request.\n" + e);
                                }
                                throw new Exception("Error while adding the"
                                    + " response script in the next request.\n" + e);
                            }
                        } else {
                            if (contentKind == 1) { // content type is update
                                try {
                                    if (configuration.isLogUsed()) {
                                        logs.appendln("--> pal <-- ",
                                            "HTTP Request X-Admin-Script-Status = ok");
                                    }
                                    httpConnection.addHeader(
                                        "X-Admin-Script-Status",
                                        "ok");
                                } catch (Exception e) {
                                    sessionResult = 1;
                                    throw new Exception("Error while adding the"
                                        + " response script in the next request.\n"
                                        + e);
                                }
                            } else {
                                if (configuration.isLogUsed()) {
                                    logs.appendln(
                                        "--> pal <-- ",
                                        "HTTP Request Content-Type = application/octet-stream");
                                }
                                httpConnection.addHeader("Content-Type",
                                    "application/octet-stream");
                            }
                        }
                        if (configuration.isLogUsed()) {
                            logs.appendln("--> pal <-- ",
                                "<<<Constructing next request...\n");
                        }
                        if (configuration.isLogUsed()) {
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - Request to the server");
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - DELTA Max memory = "
                                + (runtime.maxMemory() - maxMemoryAtInit));
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - DELTA Total memory = "
                                + (runtime.totalMemory() - totalMemoryAtInit));
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - DELTA Free memory = "
                                + (runtime.freeMemory() - freeMemoryAtInit));
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - memory used @Request >>> "
                                + (usedMemory() - memoryAtStart));
                        }
                        // Checked again just before sending; 1041 ends the loop without a retry.
                        if (state.getCurrentRequest().url.equals("")) {
                            sessionResult = 1041;
                            throw new Exception("Empty URL\n");
                        }

                        // Counters are set to -1 before the response arrives; executeApduScript
                        // sets them again only if a script is parsed.
                        resetApduCounts();
                        if (configuration.isLogUsed()) {
                            logs.appendln("--> pal <-- ",
                                    ".6. get http response");
                        }
                        // Throws both when the session ends and when something fails, after
                        // setting sessionResult; the catch below tells the two apart.
                        fetchHttpResponse();

                        if (configuration.isLogUsed()) {
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - Response from the server");
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - DELTA Max memory = "
                                + (runtime.maxMemory() - maxMemoryAtInit));
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - DELTA Total memory = "
                                + (runtime.totalMemory() - totalMemoryAtInit));
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - DELTA Free memory = "
                                + (runtime.freeMemory() - freeMemoryAtInit));
                            logs.appendln("--> pal <-- ",
                                "[MEMORY] - PAL - memory used @Response >>> "
                                + (usedMemory() - memoryAtStart));
                        }
                        // execute scripts
                        if (contentKind == 0) { // contentType is a script

                            long timeStamp = System.currentTimeMillis();
                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ",
                                        ".9. script execution");
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - Before script excution");
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - DELTA Max memory = "
                                        + (runtime.maxMemory() - maxMemoryAtInit));
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - DELTA Total memory = "
                                        + (runtime.totalMemory() - totalMemoryAtInit));
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - DELTA Free memory = "
                                        + (runtime.freeMemory() - freeMemoryAtInit));
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - memory used @B.script >>> "
                                        + (usedMemory() - memoryAtStart));
                            }

                            // Runs the script and leaves responseScript ready for the next
                            // request.
                            executeApduScript();

                            // the apdu response are ready to be sent
                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - After script excution");
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - DELTA Max memory = "
                                        + (runtime.maxMemory() - maxMemoryAtInit));
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - DELTA Total memory = "
                                        + (runtime.totalMemory() - totalMemoryAtInit));
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - DELTA Free memory = "
                                        + (runtime.freeMemory() - freeMemoryAtInit));
                                logs.appendln("--> pal <-- ",
                                        "[MEMORY] - PAL - memory used @A.script >>> "
                                        + (usedMemory() - memoryAtStart));
                                logs.appendln("--> pal <-- ",
                                        "[PERFORMANCE] - PAL - Time to parse the APDU commands, execute it and create the response script = "
                                        + (System.currentTimeMillis() - timeStamp) + " ms");
                            }
                        } else {
                            // content not detected
                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ",
                                        ".10. content type not detected");
                            }
                            // A round that is not a script makes the next request carry no body.
                            responseScript = null;
                        }

                        // With no next URI the session ends with result 0 and the message is
                        // logged as ok; responses produced in this round are not sent.
                        if (state.getReceiveQueue().getNextUri().equals("")) {
                            sessionResult = 0;
                            throw new Exception("Next URI empty");
                        }
                        // From now on the URL is built from the next URI.
                        firstRequest = false;
                        System.gc();
                    } catch (Exception e) {
                        // Cleared on failure as well; handleRetry sets it back when a retry
                        // follows.
                        firstRequest = false;
                        if (sessionResult != 0) {
                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ", ":error:> " + e.toString());
                            }

                            // An exception that set no code of its own is recorded as 1042, which
                            // ends the loop.
                            if (sessionResult == 7) {
                                sessionResult = 1042;
                            }
                        } else {
                            if (configuration.isLogUsed()) {
                                logs.appendln("--> pal <-- ", ":ok:> " + e.toString());
                            }
                        }
                    } finally {
                        // Only result 1 is retried: handleRetry waits, asks for a resume and uses
                        // up one retry. The HTTP resources are released after every round,
                        // whatever the outcome.
                        if (sessionResult == 1) {
                            handleRetry(state.getCurrentRequest());
                        }

                        closeHttpResources();
                    }

                    // check if the client wants to stop the current session
                    if (abortRequested) {
                        if (configuration.isLogUsed()) {
                            logs.appendln(
                                    "--> pal <-- ",
                                    " <!>  >Session aborted by the client...");
                        }
                        // Sets 1100 and forcedResult 3, which ends the loop; an abort requested
                        // during a round is only acted on once that round is finished.
                        abortSession();
                    }
                }
                // The secure element connection is closed when a request ends, whatever its
                // outcome.
                closeSeConnection();

                state.resetCurrentRequest();
                state.removeRequest(state.getCurrentRequest());
                if (configuration.isLogUsed()) {
                    logs.appendln("--> pal <-- ", "Remaining Sessions: "
                        + state.getRequests().size());
                }
                // After a success the next queued request is taken; after any other result session
                // becomes null, so no further request runs in this call.
                if (sessionResult == 0) {
                    session = state.findRequest();
                    if (session != null) {
                        if (configuration.isLogUsed()) {
                            logs.appendln("--> pal <-- ", "session not removed!!");
                        }
                    }
                    if (configuration.isLogUsed()) {
                        logs.appendln("--> pal <-- ", "END OF SESSION\n");
                    }
                } else {
                    if (configuration.isLogUsed()) {
                        logs.appendln("--> pal <-- ",
                            "END OF SESSION\n -> error occured");
                    }
                    session = null;
                }
            } else {
                // A session object that is not a Request gives result 4.
                sessionResult = 4;
                if (configuration.isLogUsed()) {
                    logs.appendln("--> pal <-- ", "Unkown session...");
                }
            }
        }
        if (configuration.isLogUsed()) {
            logs.appendln(
                "--> pal <-- ",
                "<Engine END: "
                + this.getClass().toString());
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - End of session, before exit");
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - Max memory = "
                 + (maxMemoryAtInit - runtime.maxMemory()));
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - Total memory = "
                + (totalMemoryAtInit - runtime.totalMemory()));
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - Free memory = "
                + (freeMemoryAtInit - runtime.freeMemory()));
            logs.appendln(
                "--> pal <-- ",
                "[MEMORY] - PAL - memory used @END >>> "
                + (usedMemory() - memoryAtStart));
        }
        // Cleared before the listener is told the result.
        state.setEngineRunning(0);

        // A server result code other than -1 replaces a result that is neither 1 nor an error code. For
        // example, 0 with a server result code of 2 is reported as 2.
        if (state.getServerResultCode() != -1
                && sessionResult != 1
                && !isErrorCode(sessionResult)) {
            sessionResult = state.getServerResultCode();
        }
        // forcedResult is applied last and so wins over both: 1 after a 3xx or 4xx status, 3 after
        // an abort.
        if (forcedResult > 0) {
            sessionResult = forcedResult;
        }
        // The listener receives the final code once per run, if one is set.
        if (notification != null) {
            notification.notifyEnd(sessionResult);
        }
        // running turns false only after the notification, so the public secure element methods
        // still refuse to work during the callback.
        running = false;
        userInfo = null;

        if (configuration.isLogUsed()) {
            logs.appendln("--> pal <-- ",
                    "Session result:  " + sessionResult);
        }
        // The looper is quit first, so Looper.loop() returns at once and run() ends after
        // notifyEnd. Looper.prepare() at the start throws if this thread already has a looper, so
        // run() can execute only once per thread.
        Looper.myLooper().quit();
        Looper.loop();
    }
}
