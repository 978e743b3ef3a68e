/*
 * Holds one transaction entry as a mutable bean: a type string, an amount in whole cents, a
 * timestamp and free user data. Each is set and read back unchanged with no checks, and toString
 * prints all four, with fields never set shown as null or 0.
 */
package sg.selmelio.m1.wallet.card;

import java.util.Date;

public final class TransactionRecord {

    public final int  getAmountInCents() {
                          return amountInCents;
                      }

    public final Date getDateTime() {
                          return dateTime;
                      }

    public final String getType() {
        return type;
    }

    public final String getUserData() {
        return userData;
    }

    public final void setAmountInCents(int amountInCents) {
        this.amountInCents = amountInCents;
    }

    public final void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final void setUserData(String userData) {
        this.userData = userData;
    }

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + ": type=" + type + ", amountInCents=" + amountInCents + ", dateTime=" + dateTime + ", userData=" + userData);
    }

    private int    amountInCents;
    private Date   dateTime;
    private String type;
    private String userData;

}
