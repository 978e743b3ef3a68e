/*
 * Holds the account details of one purse application as a mutable bean: AID, account name, status
 * strings, a base date split into day, month and year, the CAN, issuer, purse id and several
 * counters. Setters store values as given with no checks. Only the AID, purse id and a spaced form
 * of the CAN are read back; toString prints a subset that leaves out the F0 status, program id,
 * counter, version and type.
 */
package sg.selmelio.m1.wallet.card;

public final class PurseInfo {

    private String    aid;
    private String    accountName;
    private String    appStatus;
    /**
     * The base date parts are separate ints with no range check, so each reads 0 until set.
     */
    private int       baseDay;
    private int       baseMonth;
    private int       baseYear;
    private String    can;
    private boolean   isDefault;
    private String    issuerName;
    private String    purseId;
    private boolean   statusF0;
    private String    cardProgramId;
    private int       lastUsedCounter;
    private int       applicationVersion;
    private int       applicationType;

    public final String getAid() {
        return aid;
    }

    /**
     * Adds a space before every fourth character after the first, so "1234567812345678" becomes
     * "1234 5678 1234 5678"; a null CAN gives an empty string and an empty one stays empty.
     */
    public final String getFormattedCan() {
        if (can == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        char[] chars = can.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if ((i != 0) && ((i % 4) == 0)) {
                sb.append(" ");
            }
            sb.append(chars[i]);
        }
        return sb.toString().trim();
    }

    public final String getPurseId() {
        return purseId;
    }

    public final void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public final void setAid(String aid) {
        this.aid = aid;
    }

    public final void setAppStatus(String appStatus) {
        this.appStatus = appStatus;
    }

    public final void setBaseDay(int baseDay) {
        this.baseDay = baseDay;
    }

    public final void setBaseMonth(int baseMonth) {
        this.baseMonth = baseMonth;
    }

    public final void setBaseYear(int baseYear) {
        this.baseYear = baseYear;
    }

    public final void setCan(String can) {
        this.can = can;
    }

    public final void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public final void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public final void setPurseId(String purseId) {
        this.purseId = purseId;
    }

    public final void setStatusF0(boolean statusF0) {
        this.statusF0 = statusF0;
    }

    public final void setCardProgramId(String cardProgramId) {
        this.cardProgramId = cardProgramId;
    }

    public final void setLastUsedCounter(int lastUsedCounter) {
        this.lastUsedCounter = lastUsedCounter;
    }

    public final void setApplicationVersion(int applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public final void setApplicationType(int applicationType) {
        this.applicationType = applicationType;
    }

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + ": purseID=" + purseId + ", appStatus=" + appStatus + ", AID=" + aid + ", issuerName=" + issuerName + ", accountName=" + accountName
                + ", CAN=" + can + ", baseYear=" + baseYear + ", baseMonth=" + baseMonth + ", baseDay=" + baseDay + ", isDefault=" + isDefault);
    }

}
