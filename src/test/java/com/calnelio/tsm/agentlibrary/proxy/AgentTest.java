/*
 * Runs whole agent sessions end to end against a TsmServer started for each test, with the
 * simulated SIM connected as the secure element before the Agent singleton is fetched. Each test
 * builds a ServiceParameters URL whose serviceName query picks a service on the server. It
 * launches through the launch helper and blocks on the Recorder latch until notifyEnd delivers the
 * session result code. The Recorder's one-shot onProgress hook lets a test act from inside a
 * running session, either stopping it or trying direct secure element access. Assertions then read
 * the response scripts the server received.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import static com.calnelio.tsm.SimTestSupport.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calnelio.tsm.SimTestSupport;
import com.calnelio.tsm.agentlibrary.notification.Notification;
import com.calnelio.tsm.agentlibrary.notification.UserInfo;
import com.calnelio.tsm.agentlibrary.notification.UserNotification;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.tsm.TsmServer;

/** Sessions of the agent against the TSM stand-in, with the stand-in SIM as secure element. */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {

    /**
     * Service name the default server knows; sessions for it end with result 10.
     */
    private static final String CARD = "DBS ONE.TAP MC";
    private TsmServer tsm;
    private Agent agent;
    private Recorder recorder;

    /** Records what the agent notifies; onProgress runs inside the session. */
    static class Recorder implements Notification, UserNotification {
        /**
         * Counted down once by notifyEnd, so a Recorder can wait for one session only; later
         * launches need a fresh Recorder.
         */
        final CountDownLatch ended = new CountDownLatch(1);
        /**
         * The lists are synchronized and result is volatile because the test thread reads what the
         * session's callbacks write while it waits.
         */
        final List<String> texts = Collections.synchronizedList(new ArrayList<String>());
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        volatile int result;
        Runnable onProgress;

        @Override
        public void notifyEnd(int aResult) {
            // The result is stored before the countdown, so a thread released from await already
            // sees the final code.
            result = aResult;
            ended.countDown();
        }

        @Override
        public void notifyProgress(int aProgress) {
            progress.add(aProgress);
            if (onProgress != null) {
                onProgress.run();
                // Cleared after its first run, so a hook such as stopSession fires on the first
                // progress notification only.
                onProgress = null;
            }
        }

        @Override
        public void notifyUserInfo(UserInfo userInfo) {
            texts.add(userInfo.getText());
        }
    }

    @Before
    public void setUp() throws Exception {
        // The SIM is connected and the server started before the agent is fetched, so every test
        // begins with both in place.
        SimTestSupport.connectSim();
        tsm = TsmServer.start();
        agent = Agent.getInstance(new Configuration(), null, null, true);
        recorder = new Recorder();
    }

    @After
    public void tearDown() {
        // Only the default server is stopped here; a test that starts its own server stops it
        // itself.
        tsm.stop();
    }

    private String url(TsmServer server, String service) throws Exception {
        // URLEncoder turns the spaces in CARD into + so the name survives the query string.
        return server.getUrl() + "?serviceName=" + URLEncoder.encode(service, "UTF-8");
    }

    /** Launches once the previous session has finished and returns the session result. */
    private int launch(Recorder r, String url) throws Exception {
        agent.setUserNotificationListener(r);
        agent.setProxyNotificationListener(r);
        // launch returns false while a previous session still runs, so the helper retries every 5
        // ms rather than dropping a back-to-back launch.
        while (!agent.launch(new ServiceParameters(url))) {
            Thread.sleep(5);
        }
        // Waits at most 20 seconds for the end notification, so a stuck session fails the test
        // instead of hanging it.
        assertTrue(r.ended.await(20, TimeUnit.SECONDS));
        return r.result;
    }

    @Test
    public void pullSessionInstallsTheCard() throws Exception {
        assertEquals(10, launch(recorder, url(tsm, CARD)));
        assertEquals(Arrays.asList("Preparing your card", "Installing your card", "Your card is ready"), recorder.texts);
        // Progress rises in thirds and ends at 100, with one user text per phase.
        assertEquals(Arrays.asList(0, 33, 66, 100), recorder.progress);
        // 3 responses; the install (Le 00) and the last one are sent back: 9000 each
        assertEquals(Arrays.asList("AB0C800200032302900023029000"), tsm.getResponseScripts());
    }

    @Test
    public void failedRoundsEndWithTheirCodes() throws Exception {
        // The second server adds two services that answer with an empty X-Admin-Protocol header
        // and with a text/plain Content-Type, ending in 1021 and 1022; a name it does not know
        // ends in 1.
        TsmServer bad = TsmServer.start(Arrays.asList(
                "NOPROTO|notify|Hello||X-Admin-Protocol=",
                "ODDTYPE|notify|Hello||Content-Type=text/plain"));
        try {
            assertEquals(1, launch(new Recorder(), url(bad, "UNKNOWN")));
            assertEquals(1021, launch(new Recorder(), url(bad, "NOPROTO")));
            assertEquals(1022, launch(new Recorder(), url(bad, "ODDTYPE")));
        } finally {
            bad.stop();
        }
        // Once bad is stopped nothing answers, and the session ends with 1, the same code as an
        // unknown service.
        assertEquals(1, launch(new Recorder(), url(bad, CARD)));
    }

    @Test
    public void stopSessionAbortsTheRunningSession() throws Exception {
        final int[] stopped = {-1};
        // stopSession runs from inside the first progress notification, while the session is live;
        // it returns 1, the session then ends with 3, and no response script reaches the server.
        recorder.onProgress = new Runnable() {
            @Override
            public void run() {
                stopped[0] = agent.stopSession(0);
            }
        };
        assertEquals(3, launch(recorder, url(tsm, CARD)));
        assertEquals(1, stopped[0]);
        assertEquals(Collections.emptyList(), tsm.getResponseScripts());
    }

    @Test
    public void triggerSmsRunsAPushSession() throws Exception {
        byte[] url = url(tsm, CARD).getBytes("UTF-8");
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // The trigger is a TLV: tag 81 with length url.length + 2 wrapping tag 8C with the URL's
        // length and bytes; for example, a 60-byte URL gives 81 3E 8C 3C followed by the URL.
        sms.write(new byte[] {(byte) 0x81, (byte) (url.length + 2), (byte) 0x8C, (byte) url.length});
        sms.write(url);
        agent.setProxyNotificationListener(recorder);
        assertTrue(agent.notifyIncomingMessage(sms.toByteArray()));
        assertTrue(recorder.ended.await(20, TimeUnit.SECONDS));
        assertEquals(10, recorder.result);
        assertEquals(1, tsm.getResponseScripts().size());

        // a header length one short is refused: that run finds no session (5), whatever the last gave
        byte[] refused = sms.toByteArray();
        // The outer length now falls one byte short of the inner 8C TLV.
        refused[1]--;
        Recorder next = new Recorder();
        agent.setProxyNotificationListener(next);
        // Retried like launch, because the previous push session may still be finishing when this
        // message arrives.
        while (!agent.notifyIncomingMessage(refused)) {
            Thread.sleep(5);
        }
        assertTrue(next.ended.await(20, TimeUnit.SECONDS));
        assertEquals(5, next.result);
    }

    @Test
    public void directSeAccessIsRefusedWhileASessionRuns() throws Exception {
        // Outside any session, direct access works: open, SELECT, an applet command and the unique
        // ID, then close before launching.
        agent.seOpen();
        assertArrayEquals(hex("9000"), agent.seExchangeAPDU(hex("00A404000CA000000030800000000649010A")));
        assertArrayEquals(hex("01039000"), agent.seExchangeAPDU(hex("90410000100FA00000003080000000063D0053544B00")));
        assertEquals("89650300001234567890", agent.seGetUniqueID());
        agent.seClose();

        final Exception[] refused = {null};
        // During the session seOpen must throw; the exception is kept and checked after the
        // session still ends with 10.
        recorder.onProgress = new Runnable() {
            @Override
            public void run() {
                try {
                    agent.seOpen();
                } catch (Exception e) {
                    refused[0] = e;
                }
            }
        };
        assertEquals(10, launch(recorder, url(tsm, CARD)));
        assertNotNull(refused[0]);
    }
}
