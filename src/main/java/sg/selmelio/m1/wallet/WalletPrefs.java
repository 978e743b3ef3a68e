/*
 * Wraps one private SharedPreferences file and exposes typed getters and setters, each bound to a
 * fixed key or to a prefix followed by an id. Every write goes through edit().commit(), which
 * writes synchronously before the call returns. Getters return a default when a key is absent.
 * Most flags default to false; NFC, default payment and the update check default to true; balances
 * default to "--". Instances hold no cache of their own, so instances made by different screens
 * see each other's writes.
 */
package sg.selmelio.m1.wallet;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import sg.selmelio.m1.wallet.util.WalletUtils;

/**
 * The wallet's stored settings, in the same preferences file as LoginLockout's lockout time.
 * Passcode state and the login/verification blocks are kept per subscriber (the key carries the
 * subscriber id), as are the default card and the prepaid and Imagine card values (keyed by the
 * id the caller passes).
 */
public final class WalletPrefs {

    /**
     * Renaming this would orphan every stored value, including LoginLockout's lockout time kept in
     * the same file.
     */
    private static final String PREFS_NAME = "M1AndroidSavedData";

    /**
     * Kept for getCardDirectory and for reading the subscriber id in enablePasscode and
     * disablePasscode.
     */
    private final Context           context;
    private final SharedPreferences prefs;

    public WalletPrefs(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        // commit blocks until the file is written.
        prefs.edit().putBoolean(key, value).commit();
    }

    // Passcode, per subscriber.

    public final boolean isPasscodeOn(String subscriberId) {
        // The key is the prefix plus the id; for example, id 525011234 gives passcodeOn_525011234.
        // A null id gives passcodeOn_null, one key shared by every caller that passes null.
        return getBoolean("passcodeOn_" + subscriberId, false);
    }

    public final void setPasscodeOn(boolean on, String subscriberId) {
        putBoolean("passcodeOn_" + subscriberId, on);
    }

    /** Turns the passcode on for the SIM's subscriber. */
    public final void enablePasscode() {
        // Reads the subscriber id at call time, so after a SIM change it writes under the new
        // subscriber's key.
        setPasscodeOn(true, WalletUtils.getSubscriberId(context));
    }

    /** Turns the passcode off for the SIM's subscriber. */
    public final void disablePasscode() {
        setPasscodeOn(false, WalletUtils.getSubscriberId(context));
    }

    public final boolean isPasscodeMigrated(String subscriberId) {
        return getBoolean("passcodeMigrated_" + subscriberId, false);
    }

    public final void markPasscodeMigrated(String subscriberId) {
        putBoolean("passcodeMigrated_" + subscriberId, true);
    }

    public final void markPasscodeSetupDone(String subscriberId) {
        putBoolean("passcodeSetupDone_" + subscriberId, true);
    }

    /** Epoch milliseconds until which passcode login is blocked, 0 when not blocked. */
    public final long getLastLoginBlock(String subscriberId) {
        // A stored time in the past means no block. Comparing it with the current time is left to
        // the caller.
        return prefs.getLong("loginBlock_" + subscriberId, 0L);
    }

    public final void setLastLoginBlock(String subscriberId, long until) {
        prefs.edit().putLong("loginBlock_" + subscriberId, until).commit();
    }

    /** Epoch milliseconds until which the NRIC verification is blocked, 0 when not blocked. */
    public final long getLastVerificationBlock(String subscriberId) {
        return prefs.getLong("verificationBlock_" + subscriberId, 0L);
    }

    public final void setLastVerificationBlock(String subscriberId, long until) {
        prefs.edit().putLong("verificationBlock_" + subscriberId, until).commit();
    }

    /** Epoch milliseconds of the last WalletSession.refreshActivityState, 0 before the first. */
    public final long getActiveTimestamp() {
        return prefs.getLong("activeTimestamp", 0L);
    }

    /**
     * Package-private, so only classes in this package, such as WalletSession, can set it.
     */
    final void setActiveTimestamp(long timestamp) {
        prefs.edit().putLong("activeTimestamp", timestamp).commit();
    }

    // The wallet's NFC (on unless turned off) and default payment (on unless turned off).

    public final boolean isNfcEnabled() {
        // An absent key counts as on, so a fresh install starts with NFC enabled until disableNfc
        // is called.
        return getBoolean("nfcOn", true);
    }

    public final boolean isNfcDisabled() {
        return !isNfcEnabled();
    }

    public final void enableNfc() {
        putBoolean("nfcOn", true);
    }

    public final void disableNfc() {
        putBoolean("nfcOn", false);
    }

    public final boolean isDefaultPaymentOn() {
        return getBoolean("defaultPaymentOn", true);
    }

    public final void enableDefaultPayment() {
        putBoolean("defaultPaymentOn", true);
    }

    public final void disableDefaultPayment() {
        putBoolean("defaultPaymentOn", false);
    }

    public final boolean isNfcReaderModeOn() {
        // Unlike the two settings above, reader mode defaults to off.
        return getBoolean("nfcReaderModeOn", false);
    }

    public final void enableNfcReaderMode() {
        putBoolean("nfcReaderModeOn", true);
    }

    public final void disableNfcReaderMode() {
        putBoolean("nfcReaderModeOn", false);
    }

    // Cards.

    /** The directory holding the card images, "<service id or AID>.image". */
    public final File getCardDirectory() {
        // getDir creates the directory in the app's private storage if it does not exist yet, so
        // callers can write into it directly.
        return context.getDir("cards", Context.MODE_PRIVATE);
    }

    /** The AID of the subscriber's remembered default credit card, null when none. */
    public final String getDefaultCc(String subscriberId) {
        return prefs.getString("defaultCc_" + subscriberId, null);
    }

    public final void setDefaultCc(String subscriberId, String aid) {
        // Passing a null aid to putString removes the key, after which getDefaultCc returns null
        // again.
        prefs.edit().putString("defaultCc_" + subscriberId, aid).commit();
    }

    public final void setPaymentAid(String aid) {
        // Kept under one fixed key for all subscribers, unlike the default credit card.
        prefs.edit().putString("paymentAid", aid).commit();
    }

    public final boolean isDbsReminderHidden() {
        return getBoolean("dbsReminderHidden", false);
    }

    public final void hideDbsReminder() {
        putBoolean("dbsReminderHidden", true);
    }

    /** Forgets that the service list was discovered, so it is read again. */
    public final void clearDiscoveryDone() {
        // Removing the key makes isDiscoveryDone return its default of false, which makes
        // ServiceListLoader download the list again.
        prefs.edit().remove("discoveryDone").commit();
    }

    public final boolean isDiscoveryDone() {
        return getBoolean("discoveryDone", false);
    }

    public final void markDiscoveryDone() {
        putBoolean("discoveryDone", true);
    }

    // Prepaid card (PPMC), per id.

    public final boolean isPmcActivationDone(String id) {
        return getBoolean("pmcActivated_" + id, false);
    }

    public final void markPmcActivationDone(String id) {
        putBoolean("pmcActivated_" + id, true);
    }

    /** The stored balance, "--" when none is stored. */
    public final String getPmcValue(String id) {
        // The "--" default lets a screen show a placeholder without a null check. removePmcValue
        // brings this default back.
        return prefs.getString("pmcValue_" + id, "--");
    }

    public final void setPmcValue(String id, String value) {
        prefs.edit().putString("pmcValue_" + id, value).commit();
    }

    public final void removePmcValue(String id) {
        prefs.edit().remove("pmcValue_" + id).commit();
    }

    // Imagine AMEX card, per id.

    public final boolean isImagineActivationDone(String id) {
        return getBoolean("imagineActivated_" + id, false);
    }

    public final void markImagineActivationDone(String id) {
        putBoolean("imagineActivated_" + id, true);
    }

    public final void saveBalance(String id, String balance) {
        // Imagine balances use their own prefix, so a prepaid card and an Imagine card with the
        // same id keep separate values.
        prefs.edit().putString("imagineBalance_" + id, balance).commit();
    }

    /** The last balance saved, "--" when none is stored. */
    public final String getLastBalance(String id) {
        return prefs.getString("imagineBalance_" + id, "--");
    }

    /**
     * True unless the preference is set to false; MyCardsActivity runs its update check while this
     * is true.
     */
    public final boolean isAppUpdateCheckEnabled() {
        return getBoolean("appUpdateCheck", true);
    }
}
