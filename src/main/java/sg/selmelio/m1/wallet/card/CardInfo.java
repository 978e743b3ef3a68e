package sg.selmelio.m1.wallet.card;

import android.content.Context;

import sg.selmelio.m1.wallet.WalletPrefs;

public final class CardInfo {

    private String      aid;
    private String      expiry;
    private String      pan;

    /**
     * Fields start as empty strings rather than null, so a fresh instance never returns null from
     * the getters.
     */
    public CardInfo() {
        setAid("");
        setPan("");
        setExpiry("");
    }

    public final void setAid(String aid) {
        this.aid = aid;
    }

    public final void setPan(String pan) {
        this.pan = pan;
    }

    public final void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public final String getExpiry() {
        return expiry;
    }

    /**
     * Returns the text before the first '/'. A value with no '/' comes back whole.
     */
    public final String getExpiryMonth() {
        return ((expiry != null) ? expiry.split("/")[0] : null);
    }

    /**
     * Expiry must contain a '/'. Without one, the split has a single element and index 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final String getExpiryYear() {
        return ((expiry != null) ? expiry.split("/")[1] : null);
    }

    public final String getPan() {
        return pan;
    }

    /**
     * Returns the PAN for display.
     * <p>
     * A PAN of 17 or more characters is returned unchanged. A PAN longer than 15 characters that
     * does not start with 34 or 37 shows only its last 4 digits. Any other (AMEX style) PAN is shown
     * in full, grouped 4-6-5, when the passcode is on, otherwise only its last 4 digits are shown.
     *
     * @param ctx The caller's Context.
     * @return The PAN as it is to be displayed.
     */
    public final String maskPan(Context ctx) {
        if (pan == null) {
            return "";
        }
        if (pan.length() >= 17) {
            return pan;
        }

        // A PAN of fewer than 4 characters, such as a fresh card's empty one, is taken whole.
        String lastFour = pan.substring(Math.max(0, pan.length() - 4), pan.length());
        boolean amex = (pan.trim().length() <= 15) || pan.startsWith("34") || pan.startsWith("37");
        if (!amex) {
            return String.format("XXXX XXXX XXXX %s", lastFour);
        } else {
            WalletPrefs walletPrefs = new WalletPrefs(ctx);
            if (!walletPrefs.isPasscodeOn(sg.selmelio.m1.wallet.util.WalletUtils.getUserId(ctx))) {
                // The masked form keeps the same 4-6-5 layout as the unmasked form below.
                return String.format("XXXX XXXXXX X%s", lastFour);
            } else {
                char[] chararray = pan.trim().toCharArray();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < chararray.length; ++i) {
                    // Spaces before indexes 4 and 10 give 4-6-5 groups, e.g. "123456789012345"
                    // becomes "1234 567890 12345".
                    if (i == 4 || i == 10) {
                        sb.append(" ");
                    }
                    sb.append(chararray[i]);
                }
                return sb.toString();
            }
        }
    }

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + ": aid=" + aid + ", pan=" + pan + ", expiry=" + expiry);
    }

}
