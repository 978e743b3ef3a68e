/*
 * Counts failed logins and applies a timed lockout, storing the lockout start time in seconds
 * under one key of an app-private SharedPreferences file while the attempt count stays in the
 * object. registerFailedAttempt counts failures and, once the count reaches five, stores the
 * current time; isLoginAllowed reads that time back and refuses login for 30 minutes after it,
 * then resets through clearLockout. The object also carries card and credential strings set
 * through setters, starting as "-" except pin, token and label.
 */
package sg.selmelio.m1.wallet.card;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

public final class LoginLockout {

    private String aid;
    private String accountId;
    private String pan;
    private String expiry;
    private String panFromYcs;
    private String expiryFromYcs;
    private String cvc;
    private String password;
    private String pin;
    private String token;
    private String label;

    /**
     * failedAttempts lives only in memory and is held at 5 once the limit is hit; disableLoginTime
     * mirrors the stored time, with 0 meaning no lockout.
     */
    private int    failedAttempts;
    private long   disableLoginTime;

    public LoginLockout() {
        setAid("-");
        setAccountId("-");
        setPan("-");
        setExpiry("-");
        setPanFromYcs("-");
        setExpiryFromYcs("-");
        setCvc("-");
        setPassword("-");
        setFailedAttempts(0);
    }

    /**
     * Stores 0 as the lockout time, which isLoginAllowed reads as no lockout, and zeroes the count
     * held in memory.
     */
    public void clearLockout(Context ctx) {
        long savedTime = 0;

        SharedPreferences m1Prefs = ctx.getApplicationContext().getSharedPreferences("M1AndroidSavedData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = m1Prefs.edit();

        saveDisableLoginTime(savedTime, editor);
        setFailedAttempts(0);
        editor.commit();
    }

    public final String getAccountId() {
        return accountId;
    }

    public final String getAid() {
        return aid;
    }

    public final String getExpiry() {
        return expiry;
    }

    public final String getPanFromYcs() {
        return panFromYcs;
    }

    public final String getPin() {
        return pin;
    }

    public final String getPassword() {
        return password;
    }

    public final String getCvc() {
        return cvc;
    }

    /**
     * Puts a space before each nonzero multiple of 4, so "1234567890123" gives "1234 5678 9012 3";
     * no trailing space is ever added.
     */
    public final String getFormattedPan() {
        if (accountId == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        char[] chars = accountId.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            if ((i != 0) && ((i % 4) == 0)) {
                sb.append(" ");
            }
            sb.append(chars[i]);
        }
        return sb.toString().trim();
    }

    /**
     * getTimeInMillis is the same in every time zone, so the zone given to Calendar does not
     * change the seconds returned.
     */
    public long getCurrentTimeSeconds() {
        final long secondsPerMs = 1000;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        return calendar.getTimeInMillis() / secondsPerMs;
    }

    public boolean isLoginAllowed(Context ctx) {
        long MAXDISABLETIME = 30;
        long timeNow = 0;
        long savedDisableLoginTime = 0;
        long NOLIMIT = 0;
        boolean loginAllowed = true;

        timeNow = getCurrentTimeSeconds();
        savedDisableLoginTime = readDisableLoginTime(ctx);
        if (savedDisableLoginTime > NOLIMIT) {
            // Login stays refused while now is at most the stored time plus 1800 seconds: a time
            // of 1000 blocks through 2800 and clears at 2801. A stored value of 0 or less skips
            // this check.
            if (timeNow > (savedDisableLoginTime + MAXDISABLETIME * 60l)) {

                clearLockout(ctx);
            } else {
                loginAllowed = false;
            }
        }
        return loginAllowed;
    }

    public long readDisableLoginTime(Context ctx) {
        final String KEYTIME = "disableLoginTime";
        final long NOLIMIT = 0;
        
        SharedPreferences m1Prefs = ctx.getApplicationContext().getSharedPreferences("M1AndroidSavedData", Context.MODE_PRIVATE);
       
        // Reading also refreshes the in-memory disableLoginTime that registerFailedAttempt checks
        // before storing a new time.
        disableLoginTime = m1Prefs.getLong(KEYTIME, NOLIMIT);

        return disableLoginTime;
    }

    public boolean registerFailedAttempt(Context ctx) 
    {
        boolean m_retallowed = false;
        final int MAXTRY = 5;
        final int MAXBLOCK = 5;
        SharedPreferences m1Prefs = ctx.getApplicationContext().getSharedPreferences("M1AndroidSavedData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = m1Prefs.edit();

        failedAttempts++;

        // The fifth failure (count 4 to 5) refuses login and stores the current time unless a
        // nonzero time is already held; later failures keep the count at 5 and keep the first
        // time.
        if (failedAttempts >= MAXTRY) 
        {
            m_retallowed = false;
            failedAttempts = MAXBLOCK;
            if (disableLoginTime == 0) 
            {
                disableLoginTime = getCurrentTimeSeconds();
                saveDisableLoginTime(disableLoginTime, editor);
            }
        } else {
            m_retallowed = true;
        }
        return m_retallowed;
    }

    public void saveDisableLoginTime(long timeInSeconds, SharedPreferences.Editor editor) {
        final String KEYTIME = "disableLoginTime";
        disableLoginTime = timeInSeconds;
        editor.putLong(KEYTIME, disableLoginTime);
        editor.commit();
    }

    // ********************************Setter
    // Methods******************************************************************************

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final void setAid(String aid) {
        this.aid = aid;
    }

    public final void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public final void setExpiryFromYcs(String expiryFromYcs) {
        this.expiryFromYcs = expiryFromYcs;
    }

    public final void setPanFromYcs(String panFromYcs) {
        this.panFromYcs = panFromYcs;
    }
    
    public final void setPin(String pin) {
        this.pin = pin;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final void setCvc(String cvc) {
        this.cvc = cvc;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setPan(String pan) {
        this.pan = pan;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return (getClass().getSimpleName() + ": aid=" + aid + ", accountId=" + accountId + ", pan=" + pan + ", expiry=" + expiry + ", panFromYcs=" + panFromYcs + ", expiryFromYcs="
                + expiryFromYcs + ", cvc=" + cvc + ", password=" + password);
    }

}
