/*
 * Talks to a secure element through the Agent proxy to list card applications, read account, purse
 * and transaction data, manage a wallet PIN and change default-card and NFC settings. Each method
 * that owns a session calls seOpen, sends a fixed sequence of hex APDU strings through
 * seExchangeAPDU, and calls seClose in a finally block; most then judge success from the status
 * bytes at the start or end of the response. Private parsers walk the raw response byte by byte
 * through a ByteArrayInputStream, reading tagged or fixed-width fields into CardInfo,
 * LoginLockout, PurseInfo, PurseBalanceInfo, CardApplication and TransactionRecord objects.
 * fetchAppInfo and fetchCepasAppInfo take an Agent whose session is already open and are called by
 * the card-list methods inside their own session. Every public instance method is synchronized on
 * the single object returned by getInstance, so calls through it run one at a time.
 */
package sg.selmelio.m1.wallet;

import android.util.Log;

import com.calnelio.tsm.agentlibrary.proxy.Agent;
import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import sg.selmelio.m1.wallet.card.CardApplication;
import sg.selmelio.m1.wallet.card.CardInfo;
import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.card.PurseBalanceInfo;
import sg.selmelio.m1.wallet.card.PurseInfo;
import sg.selmelio.m1.wallet.card.TransactionRecord;
import sg.selmelio.m1.wallet.util.StreamUtils;

/**
 * Card operations for multi-application
 */
public final class CardWallet
{
    /**
     * Log tag for the Log.i and Log.e calls in this class: the simple class name.
     */
    private static final String TAG = CardWallet.class.getSimpleName();

    /**
     * Created eagerly when the class loads; the constructor is private and called only here, so
     * every synchronized method locks this one object.
     */
    private static final CardWallet INSTANCE = new CardWallet();

    /**
     * Private so that INSTANCE stays the only object; there is no state to set up, since each
     * method gets its Agent per call or takes one as an argument.
     */
    private CardWallet()
    {

    }


    /**
     * Build the CEPAS transaction history.
     *
     * @param response byte[]
     * @return the parsed transaction records.
     */
    private final List<TransactionRecord> parseCepasTransactions( byte[] response ) throws IOException
    {
        // Reads fixed 16-byte records until the data runs out: 1 type byte, 3 amount bytes, 4 time
        // bytes and 8 terminal bytes. A truncated last record is still added; read fills only what
        // remains and leaves the rest of each new buffer zero.
        List<TransactionRecord> userActionRecords = new LinkedList<TransactionRecord>();
        InputStream is = null;
        try
        {
            is = new ByteArrayInputStream(response);

            // b holds the record's first byte as 0..255 and is -1 only at the end of the data, so
            // every byte value, 0xFF included, starts a record.
            int b = 0;
            while( ( b = is.read() ) != -1 )
            {
                TransactionRecord userActionRecord = new TransactionRecord();

                // Index
                userActionRecord.setType( HexaUtils.ByteToHexaStr((byte) b ) );

                // User Action Amount
                byte[] buff = new byte[3];
                // The amount is a 3-byte big-endian value, turned into six hex digits before
                // parsing.
                is.read( buff, 0, 3 );
                String amount = HexaUtils.ByteArrayToHexaStr(buff, "");

                // A first byte of 0xFF (-1 as a signed byte) marks a negative amount: prefixing FF
                // makes a 32-bit two's-complement value. FF FF 9C gives FFFFFF9C = 4294967196,
                // which the int cast turns into -100. Any other first byte, even 0x80 or above,
                // parses as a positive 24-bit value, so 00 01 F4 gives 500.
                if ( buff[0] == -1 )
                    userActionRecord.setAmountInCents( (int) Long.parseLong( "FF" + amount, 16 ) );
                else
                    userActionRecord.setAmountInCents( (int) Long.parseLong( amount, 16 ) );

                // User Action Date & Time
                buff = new byte[4];
                is.read( buff, 0, 4 );

                String action = HexaUtils.ByteArrayToHexaStr(buff, "");
                // Four bytes of seconds. parseInt accepts at most 7FFFFFFF, so a first byte of
                // 0x80 or more throws NumberFormatException, which leaves this method;
                // getCepasTransactionHistory then returns an empty list.
                int sec = Integer.parseInt( action, 16 );
                Calendar startDate = Calendar.getInstance();
                // The time zone is set before the fields so that 1995-01-01 00:00:00.000 is taken
                // as Singapore local time; MILLISECOND is cleared too, since getInstance starts
                // from the current time.
                startDate.setTimeZone( TimeZone.getTimeZone( "Asia/Singapore" ) );
                startDate.set( Calendar.YEAR, 1995 );
                startDate.set( Calendar.MONTH, Calendar.JANUARY );
                startDate.set( Calendar.DATE, 1 );
                startDate.set( Calendar.HOUR_OF_DAY, 0 );
                startDate.set( Calendar.MINUTE, 0 );
                startDate.set( Calendar.SECOND, 0 );
                startDate.set( Calendar.MILLISECOND, 0 );
                // Adding seconds rolls over minutes, days, months and years: 86400 (00015180)
                // gives 1995-01-02 00:00 Singapore time.
                startDate.add( Calendar.SECOND, sec );
                userActionRecord.setDateTime( startDate.getTime() );

                // Terminal ID
                buff = new byte[8];
                is.read( buff, 0, 8 );
                // Unlike parseCepasPurse, which keeps the terminal ID as hex, here the 8 bytes are
                // decoded as text in the platform default charset, and trim drops spaces and
                // control characters, NUL included, at both ends.
                userActionRecord.setUserData( new String(buff).trim());

                userActionRecords.add( userActionRecord );
            }
        }
        finally
        {
            // In finally so the stream is closed even when a field fails to parse.
            StreamUtils.closeInputStream(is);
        }
        return userActionRecords;
    }


    /**
     * Parses the proprietary read that fetchCreditCardInfo has checked starts with DF 47. After
     * skipping those two bytes it scans one byte at a time: DF 02 gives the label, DF 03 the
     * account ID, and 5F with any second byte the expiry, each as a one-byte length and trimmed
     * text. Any other byte is consumed alone, so the contents of unrecognised fields are
     * themselves scanned for DF and 5F.
     */
    private final LoginLockout parseCreditCardInfo( byte[] b )throws IOException
    {
        InputStream in = null;
        try
        {
            in = new ByteArrayInputStream(b);
            byte r = 0;
            // These two bytes are the DF 47 header the caller has already matched.
            in.read();
            in.read();

            LoginLockout cardDetails = new LoginLockout();

            // A 0xFF byte also ends the loop, as it reads as -1 once cast to byte.
            while( ( r = (byte) in.read() ) != -1 )
            {
                switch ( r )
                {
                    case -33:   // -33 = DF, 95 = 5F
                        byte id = (byte) in.read();
                        if ( id == (byte) 0x02 )
                        {
                            // The length is a signed byte: up to 127 works, while 0x80 or more is
                            // negative and new byte[] throws NegativeArraySizeException to the
                            // caller.
                            byte valueLen = (byte) in.read();
                            byte value[] = new byte[valueLen];
                            in.read( value, 0, valueLen );
                            cardDetails.setLabel( new String(value).trim() );
                            // This break leaves the switch, not the loop, so the DF 03 check below
                            // is skipped once a label is read.
                            break;
                        }

                        if ( id == (byte) 0x03 )
                        {
                            byte valueLen = (byte) in.read();
                            byte value[] = new byte[valueLen];
                            in.read( value, 0, valueLen );
                            cardDetails.setAccountId( new String(value).trim() );
                        }
                        // A DF followed by any id other than 02 or 03 consumes only those two
                        // bytes.
                        break;

                    case 95:
                        // The second byte of the 5F tag is read and ignored; any 5F pair is taken
                        // as the expiry, and a later one overwrites an earlier one.
                        id = (byte) in.read();
                        byte valueLen = (byte) in.read();
                        byte value[] = new byte[valueLen];
                        in.read( value, 0, valueLen );
                        cardDetails.setExpiry( new String(value).trim() );
                        break;

                    default:
                        break;
                }
            }
            // Fields missing from the response keep whatever LoginLockout's constructor gives
            // them.
            return cardDetails;
        }
        finally
        {
            StreamUtils.closeInputStream(in);
        }
    }

    /**
     * Builds an Application list.
     *
     * @param b the byte array containing the returned APDU response.
     * @return Parsed data
     */
    private final CardInfo parseAppInfo( byte[] b )throws IOException
    {
        // Same scan as parseCreditCardInfo, for the DF 47 response checked by fetchAppInfo and
        // fetchApplicationInfo; only DF 03, read as the card number, and 5F with any second byte,
        // read as the expiry, are taken.
        InputStream in = null;
        try
        {
            in = new ByteArrayInputStream(b);
            byte r = 0;
            // Skips the DF 47 header the caller matched.
            in.read();
            in.read();
            CardInfo card = new CardInfo();
            // A 0xFF byte also ends the loop, as it reads as -1 once cast to byte.
            while( ( r = (byte) in.read() ) != -1 )
            {
                switch ( r )
                {
                    case -33: // -33 = DF
                        byte id = (byte) in.read();
                        // A DF with any other second byte consumes just those two bytes; DF 02 is
                        // not read here, unlike in parseCreditCardInfo.
                        if ( id == (byte) 0x03 )
                        {
                            // Signed-byte length: 0x80 and above is negative and makes new byte[]
                            // throw NegativeArraySizeException, which reaches the caller.
                            byte valueLen = (byte) in.read();
                            byte value[] = new byte[valueLen];
                            in.read( value, 0, valueLen );
                            card.setPan( new String(value).trim() );
                        }
                        break;
                    case 95: // 5F
                        // The tag's second byte is ignored, so whichever 5F field comes last sets
                        // the expiry.
                        id = (byte) in.read();
                        byte valueLen = (byte) in.read();
                        byte value[] = new byte[valueLen];
                        in.read( value, 0, valueLen );
                        card.setExpiry( new String(value).trim() );
                        break;
                    default:
                        break;
                }
            }
            return card;
        }
        finally
        {
            StreamUtils.closeInputStream(in);
        }
    }

    /**
     * Parse the select command APDU response and build object of CardInfo.
     *
     * @param b byte[]
     * @return CardInfo
     * @throws IOException
     */
    private final CardInfo parseSelectResponse( byte[] b )throws IOException
    {
        // Parses the record read by fetchCepasAppInfo and fetchCepasAppInfoByAid. Created before
        // the try so the same object is returned whether or not any field is found.
        CardInfo cardInfo = new CardInfo();
        InputStream in = null;
        try
        {
            in = new ByteArrayInputStream(b);
            int r = 0;
            // The first two bytes are skipped without being checked.
            in.read();
            in.read();
            // r stays an int, 0..255, for the end test and is cast to byte only for the switch, so
            // an 0xFF byte does not end this loop as it does in parseAppInfo.
            while( ( r = in.read() ) != -1 )
            {
                switch ( (byte) r )
                {
                    case 0x57: // Card number and expiry date, separated by 'D'
                        // Lengths here come from in.read() as 0..255, so long fields do not turn
                        // negative as in the DF and 5F parsers; at the end of the data read gives
                        // -1 and new byte[-1] throws.
                        int len = in.read();
                        byte[] buff = new byte[len];
                        in.read( buff, 0, len );
                        String trackData = HexaUtils.ByteArrayToHexaStr(buff, "");

                        // The split depends on ByteArrayToHexaStr giving upper-case digits. For bytes 12
                        // 34 D2 51 2F the hex is "1234D2512F", so the number is "1234", yy is
                        // "25", mm is "12", and the expiry is "12/25". With no 'D' present,
                        // substring(0, -1) throws StringIndexOutOfBoundsException.
                        int d = trackData.indexOf( "D" );
                        String cardNumber = trackData.substring( 0, d );
                        String yy = trackData.substring( d + 1, d + 3 );
                        String mm = trackData.substring( d + 3, d + 5 );

                        cardInfo.setPan( cardNumber );
                        cardInfo.setExpiry( mm + '/' + yy );
                        break;

                    // Read and discarded only to move past the value, so its bytes are not
                    // mistaken for tags.
                    case (byte) 0x8C: // Skipped
                        len = in.read();
                        buff = new byte[len];
                        in.read( buff, 0, len );
                        break;
                    case 0x5F:
                        // The second byte of a 5F tag picks the field; with any second byte other
                        // than 20 or 24, only the two tag bytes are consumed.
                        r = in.read();
                        switch ( (byte) r )
                        {
                            case 0x20: // Skipped
                                len = in.read();
                                buff = new byte[len];
                                in.read( buff, 0, len );
                                break;
                            case 0x24: // Skipped
                                len = in.read();
                                buff = new byte[len];
                                in.read( buff, 0, len );
                                break;
                            default:
                        }
                        break;

                    // Any other byte is skipped alone.
                    default:
                }
            }
            return cardInfo;
        }
        finally
        {
            StreamUtils.closeInputStream(in);
        }
    }
    // API's

    /**
     * Gets the Card app info.
     *
     * @param agent Agent object
     * @param aid Application Identifier
     * @return CardInfo
     * @throws Exception
     */
    public final synchronized CardInfo fetchAppInfo( Agent agent, String aid ) throws Exception
    {
        // Uses the caller's Agent and its open session, neither opening nor closing it, so it only
        // works between the caller's seOpen and seClose, as in findMyCards2.
        CardInfo cardapp = null;

        // The fixed select and the exchange that turnNfcOn labels Authenticate run first; their
        // responses are not checked, and r is overwritten below.
        agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A404000CA00000003080000000063A0000"));
        byte[] r = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00") );

        // The length byte is the AID's byte count, half its hex-digit count: an 18-digit AID such
        // as A00000000410101101 gives 9. Integer division drops half a byte from an odd digit
        // count. A final 00 ends the command.
        String cmd = "90D20000" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid + "00";
        agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray(cmd));

        // Proprietary APDU to read the application data
        r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("90D201000580CADF470000"));
        // Only a response longer than two bytes that starts DF 47 is parsed; a bare status word or
        // a null response yields a new CardInfo with no AID set.
        if ( r != null && r.length > 2 && r[0] == (byte) 0xDF && r[1] == (byte) 0x47 )
        {
            cardapp = parseAppInfo( r );
            cardapp.setAid( aid );
        }
        else
            cardapp = new CardInfo();

        return cardapp;
    }


    /**
     * Gets the CEPAS financial information.
     *
     * @param cardApplication
     * @param quickcashBalance
     * @return PurseBalanceInfo
     */
    public final synchronized PurseBalanceInfo getCepasPurseInfo( CardApplication cardApplication,
                                                                  String quickcashBalance
    )
    {
        // Stays null unless the purse read ends 9000 and parses, so callers must handle null both
        // for a failed status and for any exception.
        PurseBalanceInfo pbi = null;

        // Every method here obtains the Agent with three nulls and opens and closes the session
        // per call.
        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();

            // Select the NCAP application for contactless transaction in Card Manager mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040008A000000341000101"));

            Log.i( TAG, "card.isDefault()=" + cardApplication.isDefault() );

            // Select Default CEPAS card.
            if ( !cardApplication.isDefault() )
            {
                // Select alternative CEPAS card since it is not default one.
                String aid = cardApplication.getAid();
                // For a non-default card, 91E60F02 with the AID's byte count and the AID is sent
                // before the purse read; a default card gets no such command. The response is not
                // checked.
                agent.seExchangeAPDU(
                        HexaUtils.HexaStrToByteArray("91E60F02" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid)
                );
            }

            // quickcashBalance is placed between 9032 and 0000 as given, with no length byte;
            // setAsDefaultCard and setDefaultCepasCard2 build the same command from the purse ID
            // that parseCepasAccount stores as one hex byte.
            String quickcashBalanceInfo = "9032" + quickcashBalance + "0000";

            byte[] b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray(quickcashBalanceInfo));
            // Success is a response ending 9000; the whole response, status included, goes to
            // parseCepasPurse, which reads only fixed-width fields from the front.
            if ( HexaUtils.ByteArrayToHexaStr(b, "").endsWith( "9000" ) )
            {
                pbi = parseCepasPurse( b );
            }
        }
        catch ( Exception ex )
        {
            // Exceptions from the session or from parsing are logged, and null is returned.
            Log.e( TAG, "getCEPASPurseInfo() Exception. " + ex );
        }
        finally
        {
            // Runs after an exception as well, so the session is closed on every path.
            agent.seClose();
        }
        return pbi;
    }


    /**
     * Change the WALLET PIN from the existing PIN to a new PIN value.
     *
     * @param oldPin String
     * @param newPin String
     * @return boolean
     */
    public final synchronized boolean changeWalletPin( String oldPin, String newPin )
    {
        boolean blnPinChanged = false;
        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();

            // Select the AppletManager in Card Manage mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A404000CA000000030800000000649010A"));

            // Each PIN is sent as a one-byte length followed by its bytes in the default charset,
            // as hex. The length counts characters, which equals the byte count only when every
            // character encodes to one byte, as ASCII digits do.
            String len = HexaUtils.ByteToHexaStr( (byte) oldPin.length() );
            String oldpin = HexaUtils.ByteArrayToHexaStr( oldPin.getBytes(), "" );
            String newlen = HexaUtils.ByteToHexaStr( (byte) newPin.length() );
            String newpin = HexaUtils.ByteArrayToHexaStr( newPin.getBytes(), "" );

            // The length byte counts the fixed 16-byte block, both PIN length bytes and both PINs:
            // oldPin.length()+17+1+newPin.length(). For two 4-digit PINs this is 26, hex 1A; a
            // final 00 ends the command.
            String cmd =
                    "90430000" + HexaUtils.ByteToHexaStr( (byte) ( oldPin.length() + 17 + 1 + newPin.length() ) ) + "0FA00000003080000000063D0053544B" + len + oldpin + newlen + newpin + "00";
            byte[] r = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );
            if ( r != null && r.length > 0 )
            {
                String s = HexaUtils.ByteArrayToHexaStr(r, "");
                // Only the exact three-byte response 01 90 00 counts as a change; any other data
                // byte or status word gives false.
                if ( "019000".equals( s ) )
                {
                    blnPinChanged = true;
                }
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at changeWalletPIN()! " + ex );
            blnPinChanged = false;
        }
        finally
        {
            agent.seClose();
        }
        return blnPinChanged;
    }


    /**
     * Set the selected card to Default card in specific card category.
     *
     * @param cardApplication the card to be selected.
     * @return boolean
     */
    public final synchronized boolean setAsDefaultCard( CardApplication cardApplication )
    {
        boolean blnDefaultChanged = false;
        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            // Two paths: transport cards and the AID A00000034100010102 go through the NCAP purse
            // read, every other card through the Application Manager.
            agent.seOpen();

            // CEPAS card
            if ( cardApplication.isTransport() || cardApplication.getAid().equals("A00000034100010102") )
            {
                // Select the NCAP application for contactless transaction in Card Manager mode
                agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040008A000000341000101"));

                // As in getCepasPurseInfo, a non-default CEPAS card is selected with 91E60F02
                // before the purse read.
                if ( !cardApplication.isDefault() )
                {
                    // Select alternative card since it is not default one.
                    String aid = cardApplication.getAid();
                    agent.seExchangeAPDU(
                            HexaUtils.HexaStrToByteArray("91E60F02" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid)
                    );
                }

                // getCepasAccountInfo() must already be filled in; if it is null, the
                // NullPointerException is caught below and the method returns false. Success on
                // this path means the purse read after the selection ended 9000.
                String quickcashBalanceinfo =
                        "9032" + cardApplication.getCepasAccountInfo().getPurseId() + "0000";
                byte[] b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray(quickcashBalanceinfo));
                if ( HexaUtils.ByteArrayToHexaStr(b, "").endsWith("9000") )
                {
                    blnDefaultChanged = true;
                }
            }
            else
            {
                // Select the Application Manager for Card Manager Mode
                agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040009A00000015143525300"));
                // The same fixed exchange that turnNfcOn labels Authenticate; its response is not
                // checked.
                agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));

                String aid = cardApplication.getAid();
                String aidLen = HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) );
                // The data is tag 4F, a length byte and the AID, so its length is the AID byte
                // count plus 2: a 9-byte AID gives 0B. The fourth header byte is 01 here, as when
                // toggleDefaultCard acts on a non-default card; disableDefaultCreditCard2 sends
                // the same command with 00.
                String cmd =
                        "80F00101" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 + 2 ) ) + "4F" + aidLen + aid;
                byte[] b = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );

                String r = HexaUtils.ByteArrayToHexaStr(b, "");
                // startsWith, not endsWith: success needs 9000 as the first two bytes, which for a
                // bare status word is the whole response.
                if ( r != null && r.startsWith("9000") )
                {
                    blnDefaultChanged = true;
                }
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at setAsDefault()! " + ex );
            blnDefaultChanged = false;
        }
        finally
        {
            agent.seClose();
        }
        return blnDefaultChanged;
    }


    /**
     * Verify the WALLET PIN.
     *
     * @param pin String
     * @return the APDU response, or null if the exchange failed.
     */
    public final synchronized byte[] verifyWalletPin( String pin )
    {
        // Returns the card's raw response for the caller to judge; null means an exception
        // occurred, not that the PIN was rejected.
        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();

            // Select the Applet Manager with Card Manager mode.
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A404000CA000000030800000000649010A"));

            // The length counts characters, and the PIN bytes come from getBytes in the default
            // charset.
            String pinLen = HexaUtils.ByteToHexaStr((byte) pin.length() );
            String pinVal = HexaUtils.ByteArrayToHexaStr(pin.getBytes(), "" );

            // The length byte covers the 16-byte fixed block, the PIN length byte and the PIN:
            // pin.length()+17. A 6-digit PIN gives 23, hex 17.
            String cmd =
                    "90440000" + HexaUtils.ByteToHexaStr((byte) (pin.length() + 17)) + "0FA00000003080000000063D0053544B" + pinLen + pinVal + "00";
            return agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray(cmd));
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at verifyWalletPIN()! " + ex );
            return null;
        }
        finally
        {
            // Runs before the result reaches the caller, on both the normal and the exception
            // path.
            agent.seClose();
        }
    }

    /**
     * Map the response data to the CEPAS purse information.
     *
     * @param response the byte array containing the returned APDU response.
     * @return PurseBalanceInfo
     * @throws java.io.IOException
     */
    private final PurseBalanceInfo parseCepasPurse( byte[] response )throws IOException
    {
        // Reads fixed-width fields from the front of the purse response and leaves the trailing
        // status word unread. In a short response, fields past the end stay zero, because read
        // fills only what remains.
        InputStream in = null;
        PurseBalanceInfo pbi = new PurseBalanceInfo();
        try
        {
            in = new ByteArrayInputStream(response);

            in.read(); // Skip the first byte
            // Bit 0 sets enabled and bit 1 auto-load: 0x03 gives both, 0x01 only enabled. The
            // whole byte is also kept as hex.
            byte statusByte = (byte) in.read();
            pbi.setPurseStatus(HexaUtils.ByteToHexaStr(statusByte) );

            pbi.setEnabled( ( statusByte & 0x01 ) != 0 );
            pbi.setAutoLoad( ( statusByte & 0x02 ) != 0 );

            // Purse balance
            byte[] buff = new byte[3];
            in.read( buff, 0, 3 );
            String amount = HexaUtils.ByteArrayToHexaStr(buff, "");

            // Unsigned 3-byte big-endian: 00 27 10 gives 10000 cents. Unlike transaction amounts
            // no sign is applied, so FF FF 9C reads as 16777116.
            pbi.setBalanceInCents( Integer.parseInt( amount, 16 ) );

            // Current Auto Load Amount
            buff = new byte[3];
            in.read( buff, 0, 3 );
            amount = HexaUtils.ByteArrayToHexaStr(buff, "");
            pbi.setAutoLoadAmountInCents( Integer.parseInt( amount, 16 ) );

            // Card Serial Number
            buff = new byte[8];
            in.read( buff, 0, 8 );
            // Kept as 16 hex digits rather than a number, so leading zeros survive.
            String issuerCSN = HexaUtils.ByteArrayToHexaStr(buff, "");
            pbi.setCardSerialNumber( issuerCSN );

            // Terminal ID
            buff = new byte[8];
            in.read( buff, 0, 8 );
            // Kept as hex here, while parseCepasTransactions decodes terminal IDs as text.
            String terminalID = HexaUtils.ByteArrayToHexaStr(buff, "");
            pbi.setTerminalId( terminalID );

            // Expiry Date, in days since 1995-01-01
            buff = new byte[2];
            in.read( buff, 0, 2 );
            String expiryDate = HexaUtils.ByteArrayToHexaStr(buff, "");
            // This value is a count of days, added with Calendar.DATE below. A
            // value of 0x0001 gives 1995-01-02.
            int days = Integer.parseInt( expiryDate, 16 );

            Calendar startDate = Calendar.getInstance();
            // Time zone first, then every field down to milliseconds, so the day count starts at
            // midnight Singapore time.
            startDate.setTimeZone( TimeZone.getTimeZone( "Asia/Singapore" ) );
            startDate.set( Calendar.YEAR, 1995 );
            startDate.set( Calendar.MONTH, Calendar.JANUARY );
            startDate.set( Calendar.DATE, 1 );
            startDate.set( Calendar.HOUR_OF_DAY, 0 );
            startDate.set( Calendar.MINUTE, 0 );
            startDate.set( Calendar.SECOND, 0 );
            startDate.set( Calendar.MILLISECOND, 0 );
            // Two bytes allow at most 65535 days past the start date.
            startDate.add( Calendar.DATE, days );

            pbi.setExpiry( startDate.getTime() );

        }
        finally
        {
            StreamUtils.closeInputStream(in);
        }
        return pbi;
    }

    /**
     * Turn Default NFC on.
     *
     * @return true if the card returned 9000.
     */
    public final synchronized boolean turnNfcOn()
    {
        Agent agent = Agent.getInstance( null, null, null );
        // Stays null if any step throws, and the final check then gives false.
        String strApduResponse = null;
        try
        {
            agent.seOpen();

            // Select the Application Manager in Card Manager Mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040009A00000015143525300"));

            // Authenticate
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));
            // Differs from turnNfcOff's command only in the fourth byte, 80 here and 00 there.
            byte[] b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("80F0048003800140"));
            strApduResponse = HexaUtils.ByteArrayToHexaStr(b, "");
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "turnNFCOn() Exception. " + ex );
        }
        finally
        {
            agent.seClose();
        }
        // The whole response must be exactly 9000, so a response with data before the status word
        // counts as failure.
        return "9000".equals( strApduResponse );
    }

    /**
     * Turn Default NFC off.
     *
     * @return true if the card returned 9000.
     */
    public final synchronized boolean turnNfcOff()
    {
        Agent agent = Agent.getInstance( null, null, null );
        String strApduResponse = null;
        try
        {
            agent.seOpen();

            // Select the Application Manager in Card Manager Mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040009A00000015143525300"));

            // Authenticate
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));

            // The same as turnNfcOn's command except for the fourth byte, 00 instead of 80.
            byte[] b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("80F0040003800140"));
            strApduResponse = HexaUtils.ByteArrayToHexaStr(b, "");
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "turnNFCOff() Exception. " + ex );
        }
        finally
        {
            agent.seClose();
        }
        // The literal is the receiver of equals, so a null response left by an exception gives
        // false instead of throwing.
        return "9000".equals( strApduResponse );
    }


    /**
     * Get reference to this singleton instance.
     *
     * @return reference to the singleton instance.
     */
    public static final CardWallet getInstance()
    {
        // Returns the eagerly created object; there is no lazy creation, so no locking is needed
        // here.
        return INSTANCE;
    }


    /**
     * Get the WALLET PIN Status.
     *
     * @return byte[]
     */
    public final synchronized byte[] getWalletPinStatus() throws SEException
    {
        // Only ever assigned from the exchange, so it is still null on every failure path.
        byte[] r = null;
        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();
            // Select the AppletManager in Card Manager mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A404000CA000000030800000000649010A"));


            // Length byte 10 counts the 16 bytes of the fixed block; no PIN is sent, and 00 ends
            // the command.
            String cmd =
                    "9041000010" + "0FA00000003080000000063D0053544B" + "00";
            r = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );
            // The raw response is returned; the caller reads the status from it.
            return r;
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at getWalletPINStatus()! " + ex );
            // An SEException is rethrown as a newly built SEException, the only failure the caller
            // sees; any other exception is logged and returns null.
            if (ex instanceof SEException)
            {
                throw new SEException();
            }
            return r;
        }
        finally
        {
            // Closes the session even when the SEException is rethrown.
            agent.seClose();
        }
    }

    /**
     * Disables the Wallet PIN.
     *
     * @return boolean
     */
    public final synchronized boolean disableWalletPin()
    {
        boolean blnPinDisabled = false;
        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();

            // Select the AppletManager in Card Manager mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A404000CA000000030800000000649010A"));

            // Length byte 11 (17) covers the 16-byte fixed block and one 00 byte, and a final 00
            // follows the data.
            String cmd =
                    "9042000011" + "0FA00000003080000000063D0053544B" + "0000";
            byte[] r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray(cmd));
            if ( r != null && r.length > 0 )
            {
                // Success is judged only by a first response byte of 1; the status word is not
                // examined.
                if ( 1 == r[0] )
                {
                    blnPinDisabled = true;
                }
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at disableWalletPIN()! " + ex );
            blnPinDisabled = false;
        }
        finally
        {
            agent.seClose();
        }
        return blnPinDisabled;
    }

    /**
     * Toggle the default state of the selected card.
     *
     * @param cardApplication the card to be toggled.
     * @return boolean
     */
    public final synchronized boolean toggleDefaultCard( CardApplication cardApplication )
    {
        boolean blnToggled = false;
        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();
            // The same Application Manager selection and authenticating exchange as turnNfcOn;
            // their responses are not checked.
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040009A00000015143525300"));
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));

            String aid = cardApplication.getAid();
            String aidLen = HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) );
            // The data length is the AID bytes plus 2 for the 4F tag and its length byte: a 9-byte
            // AID gives 0B, and aidLen 09.
            String dataLen = HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 + 2 ) );
            byte[] b = null;
            // The fourth header byte comes from the card's current flag: 00 when it is default, 01
            // when not, the latter matching setAsDefaultCard's command. The flag in
            // cardApplication is not updated here.
            if ( cardApplication.isDefault() )
            {
                b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("80F00100" + dataLen + "4F" + aidLen + aid));
            }
            else
            {
                b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("80F00101" + dataLen + "4F" + aidLen + aid));
            }
            String r = HexaUtils.ByteArrayToHexaStr(b, "");
            // Success when the response begins with 9000, as in setAsDefaultCard.
            if ( r != null && r.startsWith("9000") )
            {
                blnToggled = true;
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at toggleDefaultCeditCard()! " + ex );
            blnToggled = false;
        }
        finally
        {
            agent.seClose();
        }
        return blnToggled;
    }


    /**
     * Reads, in order: purse ID byte, status byte, a length-prefixed AID, two length-prefixed
     * label texts and a program ID, a 2-byte counter and two single bytes. Each length comes from
     * in.read() as 0..255; if the data ends early, read gives -1 and new byte[-1] throws
     * NegativeArraySizeException. Callers pass the full response, status word included.
     */
    private final PurseInfo parseCepasAccount( byte[] responseData )throws IOException
    {
        InputStream in = null;
        PurseInfo pi = new PurseInfo();

        try
        {
            in = new ByteArrayInputStream(responseData);

            // The first byte is the purse id that the read-purse command ("9032" + purse id +
            // "0000") names.
            byte statusByte = (byte) in.read();
            pi.setPurseId(HexaUtils.ByteToHexaStr(statusByte));

            // The application status is kept as hex, and statusF0 is true only when that hex text
            // equals F0.
            statusByte = (byte) in.read();
            String s = HexaUtils.ByteToHexaStr(statusByte);
            pi.setAppStatus(s);
            pi.setStatusF0("F0".equals(s));

            // The application's AID, length-prefixed and kept as hex like every AID in this class.
            // The default-account query names no AID, so callers learn it only from here.
            byte[] buff = new byte[in.read()];
            in.read(buff, 0, buff.length);

            String aid = HexaUtils.ByteArrayToHexaStr(buff, "");
            pi.setAid(aid);

            // Private Label Text 1.
            buff = new byte[in.read()];
            in.read( buff, 0, buff.length );
            // Label text is decoded in the default charset and trimmed.
            String privateLabelText = new String(buff);
            pi.setIssuerName(privateLabelText.trim());

            // Private Label Text 2.
            buff = new byte[in.read()];
            in.read(buff, 0, buff.length);
            privateLabelText = new String(buff);
            pi.setAccountName(privateLabelText.trim());

            // Card Program identifier.
            buff = new byte[in.read()];
            in.read(buff, 0, buff.length);
            String cardProgramId = new String(buff);
            pi.setCardProgramId(cardProgramId.trim());

            // Last used counter
            buff = new byte[2];

            // Unsigned 2-byte big-endian: 01 2C gives 300.
            in.read( buff, 0, buff.length );
            String lastUsedCount = HexaUtils.ByteArrayToHexaStr(buff, "");
            int counter = Integer.parseInt( lastUsedCount, 16 );
            pi.setLastUsedCounter( counter );

            // Application Version Number.
            pi.setApplicationVersion(in.read());

            // Application Type.
            pi.setApplicationType(in.read());
        }
        finally
        {
            StreamUtils.closeInputStream(in);
        }
        return pi;
    }

    /**
     * Reads the card number and expiry date of the given application.
     *
     * @param aid String
     */
    public final synchronized CardInfo fetchCepasAppInfo( Agent agent,
                                                          String aid
    ) throws Exception
    {
        // Select the specific application
        String cmd =
                "00A40400" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid + "00";
        // Runs in the caller's open session. The length byte is the AID's byte count; the select
        // response is not checked, and the record read that follows is parsed whatever its status.
        agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );

        // Read record
        byte[] r =
                agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray("00B2010C00") );
        // parseSelectResponse fills the card number and expiry from tag 57 but sets no AID, so it
        // is added here.
        CardInfo cardInfo = parseSelectResponse( r );
        cardInfo.setAid( aid );

        return cardInfo;
    }

    /**
     * Returns the Credit Card information.
     *
     * @param aid String
     */
    public final synchronized LoginLockout fetchCreditCardInfo( String aid ) throws Exception
    {
        // Unlike fetchAppInfo, opens and closes its own session and lets exceptions reach the
        // caller; the finally block still closes the session.
        LoginLockout loginLockout = null;

        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();

            // The same sequence as fetchAppInfo: fixed select, authenticating exchange, 90D20000
            // with the AID, then the proprietary read; only the last response is checked.
            byte[] r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A404000CA00000003080000000063A0000"));
            r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));

            String cmd =
                    "90D20000" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid + "00";
            agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );

            // Select the application via proprietary data
            r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("90D201000580CADF470000"));
            // A response that is not DF 47 data gives an empty LoginLockout with no AID set.
            if ( r != null && r.length > 2 && r[0] == (byte) 0xDF && r[1] == (byte) 0x47 )
            {
                loginLockout = parseCreditCardInfo( r );
                loginLockout.setAid( aid );
            }
            else
                loginLockout = new LoginLockout();

        }
        finally
        {
            agent.seClose();
        }
        return loginLockout;
    }

    /**
     * Disable default Credit Card.
     *
     * @param cardApplication the specific card application to be disabled.
     * @return boolean
     */
    public final synchronized boolean disableDefaultCreditCard2( CardApplication cardApplication )
    {
        // Logs the card through its toString.
        Log.i( TAG, "disableDefaultCreditCard. card=" + cardApplication );

        Agent agent = Agent.getInstance( null, null, null );
        try
        {
            // Select the AppletManager in Card Manager mode
            agent.seOpen();
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040009A00000015143525300"));

            agent.seExchangeAPDU(
                    HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00")
            );

            String aid = cardApplication.getAid();
            String aidLen = HexaUtils.ByteToHexaStr((byte) (aid.length() / 2) );
            // The same command as setAsDefaultCard's Application Manager path but with 00 as the
            // fourth header byte; the data length is the AID bytes plus 2.
            String cmd =
                    "80F00100" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 + 2 ) ) + "4F" + aidLen + aid;
            // As in setAsDefaultCard, only a response starting with 9000 counts as success.
            byte[] b = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );
            if ( !HexaUtils.ByteArrayToHexaStr(b, "").startsWith("9000") )
            {
                // Returning from inside try still runs the finally block, so the session is closed
                // on every path.
                return false;
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at disableDefaultCreditCard()! " + ex );
            return false;
        }
        finally
        {
            agent.seClose();
        }
        // Reached only after a response starting 9000.
        return true;
    }

    /**
     * Builds the card list.
     *
     * @param b                  the data returned back by the Card.
     * @param calypsoDefaultCard if true, the default-card tag (0x9F) is not read.
     * @return the parsed cards.
     */
    private final List<CardApplication> parseCardList( byte[] b,
                                                       boolean calypsoDefaultCard
    ) throws IOException
    {
        // in walks the whole response; cardIn walks one 61 template at a time and is replaced for
        // each.
        InputStream in = null;
        InputStream cardIn = null;

        try
        {
            List<CardApplication> cardList = new LinkedList<CardApplication>();
            in = new ByteArrayInputStream(b);
            int r = 0;
            // Top-level bytes other than 61, such as the trailing status word, are skipped one at
            // a time.
            while( ( r = in.read() ) != -1 )
            {
                switch ( (byte) r )
                {
                    case 0x61:
                        CardApplication card = new CardApplication();
                        // The template length is one byte, 0..255; copying the template into its
                        // own stream keeps the inner loop from reading into the next template.
                        int len = in.read();
                        byte buff[] = new byte[len];
                        in.read( buff, 0, len );
                        cardIn = new ByteArrayInputStream(buff);

                        // Inner tags: 4F gives the AID as hex, 9F with its second byte the default
                        // flag, 87 the family, 5F with its second byte the name. Any other byte is
                        // skipped alone.
                        while( ( r = cardIn.read() ) != -1 )
                        {
                            switch ( (byte) r )
                            {
                                case 0x4F:
                                    int valueLen = cardIn.read();
                                    byte[] value = new byte[valueLen];
                                    cardIn.read( value, 0, valueLen );
                                    String aid = HexaUtils.ByteArrayToHexaStr(value, "");
                                    card.setAid( aid );
                                    break;
                                case (byte) 0x9F:
                                    // When calypsoDefaultCard is true nothing is consumed here, so
                                    // the 9F tag's second byte, length and value are scanned as
                                    // tags in turn, and setDefault is never called for the card.
                                    if ( !calypsoDefaultCard )
                                    {
                                        cardIn.read();
                                        valueLen = cardIn.read();
                                        value = new byte[valueLen];
                                        cardIn.read( value, 0, valueLen );
                                        // Default only when the value is exactly two bytes and the
                                        // second is 1: 01 01 is default, while 01 00 or a single
                                        // 01 is not.
                                        boolean isDefaultCard = value.length == 2 && value[1] == 1;
                                        card.setDefault( isDefaultCard );
                                    }
                                    break;
                                case (byte) 0x87:
                                    len = cardIn.read();
                                    buff = new byte[len];
                                    cardIn.read( buff, 0, len );
                                    // An empty value leaves the family unset.
                                    if ( buff.length == 0 )
                                        break;

                                    // Only the first value byte counts: 10 sets Transport, 20
                                    // Financial, and any other leaves the family as
                                    // CardApplication sets it.
                                    switch ( buff[0] )
                                    {
                                        case 0x10:
                                            card.setFamily( CardApplication.CardFamily.Transport );
                                            break;
                                        case 0x20:
                                            card.setFamily( CardApplication.CardFamily.Financial );
                                            break;
                                    }
                                    break;
                                case 0x5F:
                                    // Skips the second byte of the 5F tag.
                                    cardIn.read();
                                    valueLen = cardIn.read();
                                    value = new byte[valueLen];
                                    cardIn.read( value, 0, valueLen );
                                    String applicationname = new String(value).trim();
                                    card.setName( applicationname );
                                    break;

                                default:
                                    break;
                            }
                        }
                        cardIn.close();
                        // A card is added for each 61 template, even one with no 4F field.
                        cardList.add( card );
                        break;
                    default:
                }
            }
            return cardList;
        }
        finally
        {
            StreamUtils.closeInputStream(in);
            // Closes the last template's stream.
            StreamUtils.closeInputStream(cardIn);
        }
    }

    /**
     * Lists card applications in one session: an Application Manager listing with follow-ups while
     * the status is 6310, a second listing for the AID A00000034100010102 parsed without default
     * flags, account details for chosen AIDs, then a sort. Any exception empties the whole list,
     * so callers get every card or none; the sort still runs on the empty list.
     */
    public final synchronized List<CardApplication> findMyCards2()
    {
        List<CardApplication> cardList = new LinkedList<CardApplication>();
        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            // Select the Applet Manager in Card Manager mode
            agent.seOpen();

            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040009A00000015143525300"));
            // The same authenticating exchange as turnNfcOn.
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));

            // First listing command; the follow-up below differs only in its fourth byte, 01
            // instead of 00.
            String cmd = "80F240000D4F008701205C064F9F70875F4500";

            byte[] b = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );
            // AID Response
            String hexResponse = HexaUtils.ByteArrayToHexaStr(b, "");
            // Responses ending 9000 or 6310 are parsed; any other status adds nothing and skips
            // the loop below.
            if ( hexResponse.endsWith("9000") || hexResponse.endsWith("6310") )
            {
                cardList.addAll( parseCardList( b, false ) );
            }
            // Keeps sending the follow-up while each response ends 6310; every round's response is
            // parsed whatever its status.
            while( hexResponse.endsWith("6310") )
            {
                cmd = "80F240010D4F008701205C064F9F70875F4500";
                b = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );
                // AID Response
                hexResponse = HexaUtils.ByteArrayToHexaStr(b, "");
                cardList.addAll( parseCardList( b, false ) );
            }

            // This listing names the AID A00000034100010102 in its 4F field, the AID
            // setAsDefaultCard routes to the NCAP path; parseCardList gets calypsoDefaultCard
            // true, so their 9F field is not read.
            cmd = "80F24000134F09A000000341000101025C064F9F70875F4500";

            b = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );
            hexResponse = HexaUtils.ByteArrayToHexaStr(b, "");
            if ( hexResponse.endsWith("9000") || hexResponse.endsWith("6310") )
            {
                cardList.addAll( parseCardList( b, true ) );
            }
            while( hexResponse.endsWith("6310") )
            {
                cmd = "80F24001134F09A000000341000101025C064F9F70875F4500";
                b = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );
                hexResponse = HexaUtils.ByteArrayToHexaStr(b, "");
                cardList.addAll( parseCardList( b, true ) );
            }

            // Details are fetched in the same open session: A00000000410101101 and Financial cards
            // other than A00000000410101201 through fetchAppInfo, A00000002501041201 through
            // fetchCepasAppInfo. Those calls are synchronized on this same object, so the lock
            // already held is simply reentered.
            for( CardApplication card : cardList )
            {
                if ( card.getAid().equals("A00000000410101101") )
                {
                    card.setCcAccountInfo( fetchAppInfo( agent, card.getAid() ) );
                }
                else if ( card.getAid().equals("A00000002501041201") )
                {
                    card.setCcAccountInfo( fetchCepasAppInfo( agent, card.getAid() ) );

                }
                // other credit cards; My Cards reads the prepaid card itself
                else if ( card.isFinancial() && !card.getAid().equals("A00000000410101201") )
                {
                    card.setCcAccountInfo( fetchAppInfo( agent, card.getAid() ) );
                }
            }
        }
        catch ( Exception ex )
        {
            // An exception in any listing or detail call discards every card already found.
            cardList.clear();
            Log.e( TAG, "findMyCards() Exception. " + ex );
        }
        finally
        {
            agent.seClose();
        }


        // Runs after the session is closed. Collections.sort is stable, so cards that compare
        // equal keep the order the listings returned.
        Collections.sort( cardList, new Comparator<CardApplication>()
        {
            // Order by Financial, Default, Alternative.
            private int compareCards( CardApplication lhs, CardApplication rhs )
            {
                // Rank 1 for a default card and 2 otherwise; the Financial family likewise ranks
                // 1, and any other family, or none, 2.
                int rank1 = lhs.isDefault() ? 1 : 2;
                int rank2 = rhs.isDefault() ? 1 : 2;
                int lhsFinancial = CardApplication.CardFamily.Financial.equals( lhs.getFamily() ) ? 1 : 2;
                int rhsFinancial = CardApplication.CardFamily.Financial.equals( rhs.getFamily() ) ? 1 : 2;
                int cmpFinancial = lhsFinancial - rhsFinancial;
                // Family decides first, then the default flag. A non-default Financial card sorts
                // before a default Transport one, since 1 - 2 = -1.
                return cmpFinancial != 0 ? cmpFinancial : rank1 - rank2;
            }

            @Override
            public int compare( CardApplication lhs, CardApplication rhs )
            {
                return compareCards( lhs, rhs );
            }
        } );
        return cardList;
    }

    /**
     * Gets the specified CEPAS account information.
     *
     * @param aid String
     * @return PurseInfo
     */
    public final synchronized PurseInfo getCepasAccountInfo( String aid )
    {
        PurseInfo pi = null;

        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            // Select the NCAP application for contactless transaction in Card Manager mode
            agent.seOpen();
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040008A000000341000101"));
            // Integer.toHexString gives no leading zero, so one digit is padded to two: a 9-byte
            // AID gives 9, sent as 09, and 16 bytes give 10 unchanged. Hex letters come out lower
            // case, as 0a for 10 bytes.
            String aidLen = Integer.toHexString( aid.length() / 2 );

            if ( aidLen.length() != 2 )
            {
                aidLen =
                        "0" + aidLen;
            }

            // First command: 90E60F00 with the length and the AID, and no final byte.
            byte[] b = agent.seExchangeAPDU(
                    HexaUtils.HexaStrToByteArray(
                            "90E60F00" + aidLen + aid
                    )
            );

            String response = HexaUtils.ByteArrayToHexaStr(b, "");
            // The first response must start with 9000 before the account is read.
            if ( response.startsWith("9000") )
            {
                // Second command: 90E60A00 with the same length and AID plus 00; a response ending
                // 9000 is parsed as a whole, status word included.
                b = agent.seExchangeAPDU(
                        HexaUtils.HexaStrToByteArray(
                                "90E60A00" + aidLen + aid + "00"
                        )
                );
                String response2 = HexaUtils.ByteArrayToHexaStr(b, "");
                if ( response2.endsWith("9000") )
                {
                    pi = parseCepasAccount( b );
                }
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "getCEPASAccountInfo() Exception. " + ex );
        }
        finally
        {
            agent.seClose();

        }
        // null when either status check fails or an exception was logged.
        return pi;
    }

    /**
     * Gets the application information for the given AID.
     *
     * @param aid String
     */
    public final synchronized CardInfo fetchApplicationInfo( String aid ) throws Exception
    {
        // The same exchanges and parsing as fetchAppInfo, but in its own session; exceptions reach
        // the caller after the finally block closes the session.
        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();
            byte[] r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A404000CA00000003080000000063A0000"));
            r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));

            String cmd =
                    "90D20000" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid + "00";
            agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );

            // Select the application via proprietary data
            r = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("90D201000580CADF470000"));
            CardInfo cardapp = null;
            // A response that is not DF 47 data gives an empty CardInfo with no AID.
            if ( r != null && r.length > 2 && r[0] == (byte) 0xDF && r[1] == (byte) 0x47 )
            {
                cardapp = parseAppInfo( r );
                cardapp.setAid( aid );
            }
            else
                cardapp = new CardInfo();

            return cardapp;
        }
        finally
        {
            agent.seClose();
        }
    }

    /**
     * Reads the card information of the given application.
     *
     * @param aid
     * @return
     */
    public final synchronized CardInfo fetchCepasAppInfoByAid( String aid )
            throws Exception
    {
        // The same steps as fetchCepasAppInfo but in its own session; exceptions are not caught,
        // and the finally block closes the session.
        Agent agent = Agent.getInstance( null, null, null );
        try
        {

            // Select the application
            agent.seOpen();
            String cmd =
                    "00A40400" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid + "00";
            agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray(cmd) );

            //read record
            byte[] b = agent.seExchangeAPDU( HexaUtils.HexaStrToByteArray("00B2010C00") );

            // parseSelectResponse sets no AID, so it is added from the argument.
            CardInfo tollInfo = parseSelectResponse( b );
            tollInfo.setAid( aid );
            return tollInfo;
        }
        finally
        {
            agent.seClose();
        }
    }

    /**
     * Get the Default CEPAS account information.
     *
     * @return PurseInfo
     */
    public final synchronized PurseInfo getDefaultCepasAccountInfo()
    {
        PurseInfo pi = null;
        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();
            // Select the NCAP application for contactless transaction in Card Manager mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040008A000000341000101"));

            // Names no AID, unlike getCepasAccountInfo; the account's AID comes back in the
            // response, where parseCepasAccount reads it.
            byte[] b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("90E60A0200"));
            String response = HexaUtils.ByteArrayToHexaStr(b, "");
            // Parsed only when the response ends 9000; otherwise null is returned.
            if ( response.endsWith("9000") )
            {
                // Parse the Response while Selecting the Application
                pi = parseCepasAccount( b );
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "getCEPASAccountInfo() Exception. " + ex );
        }
        finally
        {
            agent.seClose();
        }
        return pi;
    }

    /**
     * Gets the CEPAS transaction history.
     *
     * @param aid String
     * @return the transaction records.
     */
    public final synchronized List<TransactionRecord> getCepasTransactionHistory( String aid )
    {
        List<TransactionRecord> records = new LinkedList<TransactionRecord>();

        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            // Select the NCAP application for contactless transaction in Card Manager mode
            agent.seOpen();
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040008A000000341000101"));

            // No length byte is computed here; the aid string is placed as given between 90E608
            // and a final 00.
            byte[] b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("90E608" + aid + "00"));

            String response = HexaUtils.ByteArrayToHexaStr(b, "");
            if ( response.endsWith("9000") )
            {
                // The last two bytes, the status word, are cut off first, because
                // parseCepasTransactions reads records until the data ends and would otherwise
                // begin a record with them.
                records.addAll( parseCepasTransactions( Arrays.copyOf( b, b.length - 2 ) ) );
            }
        }
        catch ( Exception ex )
        {
            // Any exception, including a time field too large for parseInt, leaves an empty list
            // rather than part of the history.
            records.clear();
            Log.e( TAG, "getCEPASTransactionHistory() Exception. " + ex );
        }
        finally
        {
            agent.seClose();
        }
        return records;
    }

    /**
     * This will alternative default CEPAS card.
     *
     * @param cardApplication the card to be set into alternative default CEPAS card.
     * @return boolean
     */
    public final synchronized boolean setDefaultCepasCard2( CardApplication cardApplication )
    {
        // The same steps as the CEPAS path of setAsDefaultCard: NCAP select, the 91E60F02
        // selection for a non-default card, then the purse read; success means that read ended
        // 9000.
        boolean blnSetToDefault = false;

        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            agent.seOpen();

            // Select the NCAP application for contactless transaction in Card Manager mode
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040008A000000341000101"));

            if ( !cardApplication.isDefault() )
            {
                // Select alternative CEPAS card since it is not default one.
                String aid = cardApplication.getAid();
                agent.seExchangeAPDU(
                        HexaUtils.HexaStrToByteArray("91E60F02" + HexaUtils.ByteToHexaStr( (byte) ( aid.length() / 2 ) ) + aid)
                );
            }

            // getCepasAccountInfo() must be set; a null gives a NullPointerException, which is
            // logged, and false is returned.
            String quickcashBalanceInfo = "9032" + cardApplication.getCepasAccountInfo().getPurseId() + "0000";

            byte[] b = agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray(quickcashBalanceInfo));
            if ( HexaUtils.ByteArrayToHexaStr(b, "").endsWith( "9000" ) )
            {
                blnSetToDefault = true;
            }
        }
        catch ( Exception ex )
        {
            Log.e( TAG, "Exception at setDefaultCepasCard()! " + ex );
            blnSetToDefault = false;
        }
        finally
        {
            agent.seClose();
        }
        return blnSetToDefault;
    }

    /**
     * Returns the available Credit Card list.
     */
    public final synchronized List<CardApplication> findMyCreditCards2()
    {
        // Like the first listing of findMyCards2 only: no second listing, details only for
        // A00000000410101101 and A00000002501041201, and no sort, so cards stay in listing order.
        List<CardApplication> cardList = new LinkedList<CardApplication>();
        Agent agent =
                Agent.getInstance( null, null, null );
        try
        {
            // Select the Applet Manager in Card Manager mode
            agent.seOpen();

            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00A4040009A00000015143525300"));
            agent.seExchangeAPDU(HexaUtils.HexaStrToByteArray("00200080082880258127FFFFFF00"));

            byte[] b = agent.seExchangeAPDU(
                    HexaUtils.HexaStrToByteArray("80F240000D4F008701205C064F9F70875F4500")
            );
            // AID Response
            String hexResponse = HexaUtils.ByteArrayToHexaStr(b, "");
            if ( hexResponse.endsWith("9000") || hexResponse.endsWith("6310") )
            {
                cardList.addAll( parseCardList( b, false ) );
            }
            while( hexResponse.endsWith("6310") )
            {
                b = agent.seExchangeAPDU(
                        HexaUtils.HexaStrToByteArray("80F240010D4F008701205C064F9F70875F4500")
                );
                // AID Response
                hexResponse = HexaUtils.ByteArrayToHexaStr(b, "");
                cardList.addAll( parseCardList( b, false ) );
            }

            for( CardApplication card : cardList )
            {
                if ( card.getAid().equals("A00000000410101101") )
                {
                    card.setCcAccountInfo( fetchAppInfo( agent, card.getAid() ) );
                }
                else if ( card.getAid().equals("A00000002501041201") )
                {
                    card.setCcAccountInfo( fetchCepasAppInfo( agent, card.getAid() ) );

                }
            }
        }
        catch ( Exception ex )
        {
            // Discards all cards found so far on any exception.
            cardList.clear();
            Log.e( TAG, "findMyCreditCards() Exception. " + ex );
        }
        finally
        {
            agent.seClose();
        }
        return cardList;
    }
}
