/*
 * Holds one purse's balance snapshot as a mutable bean: the balance and auto-load amount in cents,
 * card identifiers, expiry, status flags and a terminal id. Each field is filled through its
 * setter with no checks, and only the balance, expiry and card serial number have getters; the
 * rest show only in toString.
 */
package sg.selmelio.m1.wallet.card;

import java.util.Date;

public final class PurseBalanceInfo {

    /**
     * Amounts are whole cents, so 1250 stands for 12.50 in the currency's main unit; a balance
     * never set reads as 0.
     */
    public final int     getBalanceInCents() {
                             return balanceInCents;
                         }

    public final Date    getExpiry() {
                             return expiry;
                         }

    /** The 8 bytes after the auto-load amount: the card's CAN. */
    public final String  getCardSerialNumber() {
                             return cardSerialNumber;
                         }

    private int          autoLoadAmountInCents;
    private int          balanceInCents;
    private String       can;
    private String       cardSerialNumber;
    /**
     * Date is mutable and the reference is stored and returned as passed, so a caller changing it
     * also changes this record.
     */
    private Date         expiry;
    private boolean      isAutoLoad;
    private boolean      isEnabled;
    private String       purseStatus;
    private String       terminalId;

    public final void setAutoLoad(boolean isAutoLoad) {
        this.isAutoLoad = isAutoLoad;
    }

    public final void setAutoLoadAmountInCents(int autoLoadAmountInCents) {
        this.autoLoadAmountInCents = autoLoadAmountInCents;
    }

    public final void setBalanceInCents(int balanceInCents) {
        this.balanceInCents = balanceInCents;
    }

    public final void setCan(String can) {
        this.can = can;
    }

    public final void setCardSerialNumber(String cardSerialNumber) {
        this.cardSerialNumber = cardSerialNumber;
    }

    public final void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public final void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public final void setPurseStatus(String purseStatus) {
        this.purseStatus = purseStatus;
    }

    public final void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + ": purseStatus=" + purseStatus + ", isEnabled=" + isEnabled + ", isAutoLoad=" + isAutoLoad + ", balanceInCents=" + balanceInCents
                + ", autoLoadAmountInCents=" + autoLoadAmountInCents + ", CAN=" + can + ", cardSerialNumber=" + cardSerialNumber + ", expiry=" + expiry);
    }

}
