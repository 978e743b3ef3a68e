package sg.selmelio.m1.wallet.rest;

import java.io.IOException;

import stubs.walletapi.WalletApiServer;

/**
 * M1WalletRequest reads wallet.api.url once, when it loads, so every test that reaches it calls
 * serve() first: the stand-in starts once per test JVM and the setting points at it.
 */
public final class WalletApiTestSupport {

    private static WalletApiServer server;

    private WalletApiTestSupport() {
    }

    /** Starts the stand-in (once) and gives it the subscribers of stubs/data afresh. */
    public static synchronized WalletApiServer serve() throws IOException {
        if (server == null) {
            server = WalletApiServer.start(0, WalletApiServer.DEFAULT_DATA);
            System.setProperty("wallet.api.url", server.getUrl());
        } else {
            server.load(WalletApiServer.DEFAULT_DATA);
        }
        return server;
    }
}
