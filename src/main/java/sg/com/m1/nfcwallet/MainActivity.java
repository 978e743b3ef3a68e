/*
 * Subclasses the wallet's main activity in this package without adding any behaviour.
 */
package sg.com.m1.nfcwallet;

public final class MainActivity extends sg.selmelio.m1.wallet.MainActivity {
}
