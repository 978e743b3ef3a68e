/*
 * Holds the in-memory state that screens pass to each other within one process, through a single
 * eagerly created instance with plain getters and setters. Nothing here is synchronized. Only the
 * active timestamp is persisted: refreshActivityState copies lastActive into WalletPrefs so that
 * isSessionValid can measure idle time even after the process restarts. markActive, the timed-out
 * flag and all other fields are lost with the process. Selections are stored as indices into the
 * two lists, so a caller that replaces a list must also reset the matching index.
 */
package sg.selmelio.m1.wallet;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import javax.crypto.SecretKey;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.ContactlessService;
import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.card.TopUpResult;

/**
 * What the screens hand each other while the process lives: the my-cards list and the selected
 * card, the new-services list and the selected service, the prepaid card's login data, the
 * current top-up, the gateway session key, and the activity state (last active time, timed out).
 */
public final class WalletSession {

    /** Idle time after which the session is no longer valid: 10 minutes. */
    private static final long IDLE_LIMIT = 600000L;

    private static final WalletSession INSTANCE = new WalletSession();

    /**
     * Starts as an empty list, so getItems returns non-null unless setItems is passed null.
     */
    private List<CardApplication>    items = new LinkedList<CardApplication>();
    /**
     * Index of the selected card in items; it is not checked against the list's size.
     */
    private int                      cardIndex;
    private List<ContactlessService> cards = new LinkedList<ContactlessService>();
    /**
     * Index of the selected service in cards; it is not checked against the list's size either.
     */
    private int                      serviceIndex;
    private LoginLockout             creditCardInfo;
    private TopUpResult              topUpResult;
    private SecretKey                secretKey;
    private String                   token;
    private String                   pausedScreen;
    private long                     lastActive;
    /**
     * Set by setTimedOut and cleared only by clearTimedOut. isSessionValid neither reads nor
     * writes it.
     */
    private boolean                  timedOut;

    private WalletSession() {
    }

    public static WalletSession getInstance() {
        return INSTANCE;
    }

    public final List<CardApplication> getItems() {
        return items;
    }

    public final void setItems(List<CardApplication> items) {
        this.items = items;
    }

    public final int getCardIndex() {
        return cardIndex;
    }

    public final void setCardIndex(int cardIndex) {
        this.cardIndex = cardIndex;
    }

    public final List<ContactlessService> getCards() {
        return cards;
    }

    public final void setCards(List<ContactlessService> cards) {
        this.cards = cards;
    }

    public final int getServiceIndex() {
        return serviceIndex;
    }

    public final void setServiceIndex(int serviceIndex) {
        this.serviceIndex = serviceIndex;
    }

    public final LoginLockout getCreditCardInfo() {
        return creditCardInfo;
    }

    public final void setCreditCardInfo(LoginLockout creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    public final TopUpResult getTopUpResult() {
        return topUpResult;
    }

    public final void setTopUpResult(TopUpResult topUpResult) {
        this.topUpResult = topUpResult;
    }

    public final SecretKey getSecretKey() {
        return secretKey;
    }

    public final void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setPausedScreen(String pausedScreen) {
        this.pausedScreen = pausedScreen;
    }

    /**
     * Epoch milliseconds of the last markActive or refreshActivityState, 0 before either.
     */
    public final long getLastActive() {
        return lastActive;
    }

    public final void markActive() {
        lastActive = System.currentTimeMillis();
    }

    /**
     * Stores now as the active timestamp, which isSessionValid and
     * SetAsDefaultPINChallengeActivity measure the idle time from.
     */
    public final void refreshActivityState(Context context) {
        markActive();
        // Storing lastActive instead of a second clock reading keeps the in-memory value and the
        // stored value equal.
        new WalletPrefs(context).setActiveTimestamp(lastActive);
    }

    /**
     * False once more than 10 minutes have passed since the stored active timestamp. Without a
     * stored timestamp the session is valid.
     */
    public final boolean isSessionValid(Context context) {
        long activeTimestamp = new WalletPrefs(context).getActiveTimestamp();
        // For example, a stored 1,000,000 and a current time of 1,600,000 give 600,000 ms of idle
        // time. That is still valid because the comparison is inclusive; one millisecond later it
        // is invalid. A zero timestamp, as before the first refresh, always counts as valid.
        return activeTimestamp <= 0 || System.currentTimeMillis() - activeTimestamp <= IDLE_LIMIT;
    }

    public final boolean isTimedOut() {
        return timedOut;
    }

    public final void setTimedOut() {
        timedOut = true;
    }

    public final void clearTimedOut() {
        timedOut = false;
    }
}
