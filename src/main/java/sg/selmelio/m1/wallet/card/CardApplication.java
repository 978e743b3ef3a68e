/*
 * Holds one card application as a mutable bean: an AID, a name and label, a family, a default
 * flag, an optional contactless service and three account records (card account, purse account,
 * purse balance). Each field is set alone through its setter and read back through its getter,
 * with no checks or defaults, so a field never set stays null or false. The family drives
 * isFinancial and isTransport, and toString joins every field except label.
 */
package sg.selmelio.m1.wallet.card;

public final class CardApplication {

    /**
     * Each family carries a two-character code, a display label and an index (1 and 2); nothing
     * shown reads these three values, so callers work with the constants themselves.
     */
    public enum CardFamily {
        Financial("20", "Financial", 1), 
        Transport("10", "Transport", 2);

        private final String code;
        private final String label;

        private final int    index;

        private CardFamily(String code, String label, int index) {
            this.code = code;
            this.label = label;
            this.index = index;
        }
    }

    public final void setAid(String aid) {
        this.aid = aid;
    }

    public final void setCcAccountInfo(CardInfo ccAccountInfo) {
        this.ccAccountInfo = ccAccountInfo;
    }

    public final void setCepasAccountInfo(PurseInfo cepasAccountInfo) {
        this.cepasAccountInfo = cepasAccountInfo;
    }

    public final void setCepasPurseInfo(PurseBalanceInfo cepasPurseInfo) {
        this.cepasPurseInfo = cepasPurseInfo;
    }

    private String                    aid;
    private CardInfo                  ccAccountInfo;
    private PurseInfo                 cepasAccountInfo;
    private PurseBalanceInfo          cepasPurseInfo;
    private ContactlessService        contactlessService;
    private String                    name;
    private String                    label;
    private CardFamily                family;
    /**
     * Starts false and changes only through setDefault.
     */
    private boolean                   isDefault;

    public final void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getAid() {
        return aid;
    }

    public final CardFamily getFamily() {
        return family;
    }

    public final void setFamily(CardFamily family) {
        this.family = family;
    }

    public final boolean isDefault() {
        return isDefault;
    }

    /**
     * Calling equals on the constant means a null family gives false instead of throwing;
     * isTransport works the same way, so with no family set both checks return false.
     */
    public final boolean isFinancial() {
        return (CardFamily.Financial.equals(family));
    }

    public final boolean isTransport() {
        return (CardFamily.Transport.equals(family));
    }

    public final void setContactlessService(ContactlessService contactlessService) {
        this.contactlessService = contactlessService;
    }

    public final ContactlessService getContactlessService() {
        return contactlessService;
    }

    public final PurseBalanceInfo getCepasPurseInfo() {
        return cepasPurseInfo;
    }

    public final PurseInfo getCepasAccountInfo() {
        return cepasAccountInfo;
    }

    public final CardInfo getCcAccountInfo() {
        return ccAccountInfo;
    }

    /**
     * Nested records print through their own toString, and a null one prints as the text null.
     */
    @Override
    public final String toString() {
        return getClass().getSimpleName() + ": AID=" + aid + ", name=" + name + ", family=" + family + ", isDefault=" + isDefault + ", contactlessService=" + contactlessService
                + ", cepasAccountInfo=" + cepasAccountInfo + ", cepasPurseInfo=" + cepasPurseInfo + ", ccAccountInfo=" + ccAccountInfo;
    }

}
