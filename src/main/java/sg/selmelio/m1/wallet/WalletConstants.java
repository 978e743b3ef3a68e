/*
 * Holds the string keys that the senders and the receivers of Intent extras and Message data must
 * both use. Renaming a value breaks the pairing with any screen that still uses the old key.
 */
package sg.selmelio.m1.wallet;

/**
 * Keys shared by the screens for Intent extras and Message data.
 */
public final class WalletConstants {

    /** Message data key of the SIM's reply to a wallet PIN check (a byte array). */
    public static final String verifyPinKey = "verifyPinKey";

    /** Boolean extra of PasscodeToggleActivity: true turns the passcode on. */
    public static final String turnOnPasscodeExtra = "turnOnPasscode";

    /** String extra of PasscodeChangeActivity: the current passcode. */
    public static final String passcodeExtra = "passcode";

    /** String extra of MyCardRenewSetupActivity: the activation code of the card to renew. */
    public static final String activationCodeExtra = "activationCode";

    /**
     * Never instantiated; only the static keys are used.
     */
    private WalletConstants() {
    }
}
