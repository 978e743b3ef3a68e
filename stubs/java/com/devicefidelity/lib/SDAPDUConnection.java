/*
 * Stand-in for the DeviceFidelity microSD SDK's SDAPDUConnection: a phone with no microSD secure
 * element, so opening a session, enabling the 7816 interface and exchanging data fail.
 */
package com.devicefidelity.lib;

import java.io.IOException;

public class SDAPDUConnection {

    private static SDAPDUConnection instance;

    public static synchronized SDAPDUConnection getInstance() {
        if (instance == null) {
            instance = new SDAPDUConnection();
        }
        return instance;
    }

    public void openSession(String path) throws IOException {
        throw new IOException("no microSD secure element present" + (path == null || path.isEmpty() ? "" : " at " + path));
    }

    public void closeSession() {
    }

    public byte[] enable7816Interface() throws IOException {
        throw new IOException("no microSD secure element present");
    }

    public byte[] enable7816Interface(int baudRateIndex) throws IOException {
        throw new IOException("no microSD secure element present");
    }

    public void disable7816Interface() {
    }

    public byte[] exchangeData(byte[] command) throws IOException {
        throw new IOException("no microSD secure element present");
    }

    public String getAPIVersion() {
        return "stand-in";
    }

    public String getFwVersion(String path) throws IOException {
        throw new IOException("no microSD secure element present");
    }
}
