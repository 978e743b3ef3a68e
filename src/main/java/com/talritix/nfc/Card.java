/*
 * Keeps a private copy of up to 4000 raw card bytes and reads text fields out of it at fixed
 * offsets. The offsets are picked by a numeric field code passed to CardFieldDescription or
 * CardBalanceFieldDescription. Static helpers build a reference string from the current clock:
 * GetTransactionReferenceFormat joins the yyyyMMdd date from GetTransactionRefDateFormat with the
 * digits-only time from GetTransactionRefTimeFormat, which strips colons through replaceAllWords.
 * The remaining methods check a card ID prefix and turn amount text into whole cents, capping
 * large results. Debug output is printed only when Generic.DEBUG_FLG is set.
 */
package com.talritix.nfc;

import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Only CardData and CardDataSize are set in this class. The other public fields keep Java defaults
 * (0 or null) unless assigned from outside, and no method here reads them.
 */
public class Card extends Generic {
    public int BaseDate;
    public byte[][] CardDataBlock;
    public byte[] CardIssueBlock;
    public int CardStatus;
    public int CardType;
    public int[] CouponExpiryDate;
    public String[] CouponFilename;
    public byte[] CouponMerchantCode;
    public byte[] CouponProductCode;
    public int CurrentDay;
    public int EarMarkedFare;
    public int EquipmentCode;
    public int InitialisationVersion;
    public int LifeCycleCount;
    public int[] LogAddValueType;
    public int[] LogServiceProvider;
    public int[] LogTime;
    public int[] LogType;
    public int[] LogValue;
    public int[] LogVersion;
    public byte[] LoyaltyControl;
    public int MaxPurse;
    public String Name;
    public int NetPurse;
    public int PassiveVersion;
    public String PersonalID;
    public long PhysicalID;
    public int ProjectID;
    public int Purse;
    public String StaffID;
    public int TicketType1;
    public int TicketType1End;
    public int TicketType1Start;
    public int TicketType1Validity;
    public int TicketType2;
    public int TicketType2End;
    public int TicketType2Start;
    public int TicketType2Validity;
    /**
     * Fixed 4000-byte buffer whose bytes past the copied length stay 0; every field offset below
     * indexes the decoded text of this whole buffer.
     */
    public byte[] CardData = new byte[4000];
    public byte[][] TxnLogData;
    /**
     * Number of bytes the constructor copied, never above 4000. The field readers don't consult
     * it, so any slice past it yields the zero bytes left in the buffer.
     */
    int CardDataSize;

    /**
     * Copies min(cardlen, 4000) bytes from card, so card must hold at least that many or the loop
     * throws ArrayIndexOutOfBoundsException. A zero or negative cardlen copies nothing.
     */
    public Card( final byte[] card, final int cardlen) {
        this.CardDataSize = cardlen;
        if (this.CardDataSize > 4000) {
            this.CardDataSize = 4000;
        }
        for (int i = 0; i < this.CardDataSize; ++i) {
            this.CardData[i] = card[i];
        }
    }

    /**
     * Builds yyyyMMdd from the default-zone Calendar, with day and month given a leading zero
     * below 10, so day 5 of month 3 yields "03" then "05" after the year.
     */
    public static String GetTransactionRefDateFormat() {
        final Calendar calendar = Calendar.getInstance();
        final int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so the +1 gives 1 to 12.
        final int mon = calendar.get(Calendar.MONTH) + 1;
        final int year = calendar.get(Calendar.YEAR);
        final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        final int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        if (Generic.DEBUG_FLG) {
            System.out.println("Current Date: " + calendar.getTime());
            System.out.println("Day: " + day);
            System.out.println("Month: " + mon);
            System.out.println("Year: " + year);
            System.out.println("Day of Week: " + dayOfWeek);
            System.out.println("Day of Month: " + dayOfMonth);
            System.out.println("Day of Year: " + dayOfYear);
        }
        final String date = (day < 10) ? ("0" + Integer.toString(day)) : Integer.toString(day);
        final String mymon = (mon < 10) ? ("0" + Integer.toString(mon)) : Integer.toString(mon);
        final String myyear = Integer.toString(year);
        return myyear + mymon + date;
    }

    /**
     * Formats the current time as " HH:MM:SS" (%tT is 24-hour; the leading space comes from the
     * pattern) and drops the colon tokens through replaceAllWords with padding off. The
     * millisecond is then appended unpadded, so 09:07:03 with 45 ms gives " 09070345"; the space
     * survives because it is a separate token that doesn't match ":".
     */
    public static String GetTransactionRefTimeFormat() {
        final java.util.Formatter fmt = new java.util.Formatter();
        final Calendar calendar = Calendar.getInstance();
        final String MilliSecond1 = Integer.toString(calendar.get(Calendar.MILLISECOND));
        if (Generic.DEBUG_FLG) {
            System.out.println("GetTransactionTimeFormat():" + MilliSecond1);
        }
        fmt.format(" %tT", calendar);
        final String mytimedate1 = fmt.toString();
        final String mytimedate2 = replaceAllWords(mytimedate1, ":", "", 0);
        if (Generic.DEBUG_FLG) {
            System.out.println("GetTransactionTimeFormat():" + mytimedate1);
        }
        // The millisecond part has 1 to 3 digits, so the result is 8 to 10 characters long,
        // leading space included.
        return mytimedate2 + MilliSecond1;
    }

    /**
     * Calls the time helper first and then the date helper, each with its own
     * Calendar.getInstance. trim removes the time string's leading space, giving yyyyMMddHHmmss
     * plus 1 to 3 millisecond digits, 15 to 17 characters in all.
     */
    public static String GetTransactionReferenceFormat() {
        final String mytime1 = GetTransactionRefTimeFormat();
        final String myday1 = GetTransactionRefDateFormat();
        return myday1.trim() + mytime1.trim();
    }

    static String replaceAllWords(final String text, final String searchString, final String replacementString, final int chkpad) {
        int wordindex = 0;
        final StringBuilder result = new StringBuilder();
        final StringTokenizer tokenizer = new StringTokenizer(text, ":+-*/(),. ", true);
        if (Generic.DEBUG_FLG) {
            System.out.println("original:" + text);
        }
        while (tokenizer.hasMoreTokens()) {
            // The position counts delimiter tokens too, so positions 1, 3 and 5 only line up with
            // fields when each separator is a single delimiter. Replaced tokens are never padded.
            ++wordindex;
            String word = tokenizer.nextToken();
            if (word.equals(searchString)) {
                result.append(replacementString);
            } else {
                if (chkpad > 0) {
                    switch (wordindex) {
                        case 1: {
                            if (word.length() < 2) {
                                word = "0" + word;
                            }
                            break;
                        }
                        case 3: {
                            if (word.length() < 2) {
                                word = "0" + word;
                            }
                            break;
                        }
                        case 5: {
                            if (word.length() < 4) {
                                word = "20" + word;
                                break;
                            }
                            break;
                        }
                    }
                }
                result.append(word);
            }
        }
        return result.toString();
    }

    /**
     * Tokenizes like replaceAllWords but without position tracking or padding, so ("12:30", ":",
     * "") gives "1230".
     */
    static String replaceChar(final String text, final String searchString, final String replacementString) {
        final StringBuilder result = new StringBuilder();
        final StringTokenizer tokenizer = new StringTokenizer(text, ":+-*/(),. ", true);
        while (tokenizer.hasMoreTokens()) {
            final String word = tokenizer.nextToken();
            if (word.equals(searchString)) {
                result.append(replacementString);
            } else {
                result.append(word);
            }
        }
        return result.toString();
    }

    /**
     * Decodes CardData with the platform default charset, so offsets are character positions that
     * match byte positions only when each byte decodes to one character. Only code 256 is handled,
     * returning the first fieldsize characters; a fieldsize past the decoded length throws
     * StringIndexOutOfBoundsException. Any other code returns "Test".
     */
    public String CardBalanceFieldDescription(final int fieldname, final int fieldsize) {
        final String cardText = new String(this.CardData);
        int startpos = 0;
        String CardInfo = "";
        switch (fieldname) {
            case 256: {
                startpos = 0;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + fieldsize);
                break;
            }
            default: {
                CardInfo = "Test";
                break;
            }
        }
        return CardInfo;
    }

    /**
     * Maps each field code to a fixed slice [start, start + length) of the decoded card text,
     * trimming some of them. Codes without a case, such as 521, fall to default and return "Test".
     */
    public String CardFieldDescription(final int fieldname) {
        final String cardText = new String(this.CardData);
        int startpos = 0;
        String CardInfo = "";
        switch (fieldname) {
            case 256: {
                startpos = 0;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 3);
                break;
            }
            case 257: {
                startpos = 3;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 15);
                break;
            }
            case 258: {
                startpos = 18;
                final byte[] DataByte = new byte[11];
                for (int field_index = 0; field_index < 11; ++field_index) {
                    DataByte[field_index] = 0;
                }
                DataByte[0] = this.CardData[startpos];
                // Skips the character at 18, which code 529 returns alone, and takes the next 10
                // characters (19 to 28) trimmed.
                CardInfo = CardInfo + cardText.substring(startpos + 1, startpos + 11).trim();
                break;
            }
            case 259: {
                startpos = 29;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 10);
                break;
            }
            case 260: {
                startpos = 39;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 16);
                break;
            }
            case 261: {
                startpos = 55;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 16);
                break;
            }
            // Codes 512 to 515, then 530 and 531 (113 to 135), then 516 to 528 tile the text
            // contiguously from 71 up to 302.
            case 512: {
                startpos = 71;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 12).trim();
                break;
            }
            case 513: {
                startpos = 83;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 12);
                break;
            }
            case 514: {
                startpos = 95;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 10);
                break;
            }
            case 515: {
                startpos = 105;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 8);
                break;
            }
            case 516: {
                startpos = 135;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 4);
                break;
            }
            case 517: {
                startpos = 139;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 10);
                break;
            }
            case 518: {
                startpos = 149;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 30);
                break;
            }
            case 519: {
                startpos = 179;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 4);
                break;
            }
            case 520: {
                startpos = 183;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 20);
                break;
            }
            case 522: {
                startpos = 203;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 20);
                break;
            }
            case 523: {
                startpos = 223;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 10);
                break;
            }
            case 524: {
                startpos = 233;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 32);
                break;
            }
            case 525: {
                startpos = 265;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 2);
                break;
            }
            case 526: {
                startpos = 267;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 3);
                break;
            }
            case 527: {
                startpos = 270;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 16);
                break;
            }
            case 528: {
                startpos = 286;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 16);
                break;
            }
            case 529: {
                startpos = 18;
                final byte[] DataByte = new byte[11];
                for (int field_index = 0; field_index < 1; ++field_index) {
                    DataByte[field_index] = 0;
                }
                DataByte[0] = this.CardData[startpos];
                // Returns only the character at 18 that code 258 leaves out.
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 1);
                break;
            }
            case 530: {
                startpos = 113;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 12).trim();
                break;
            }
            case 531: {
                startpos = 125;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 10).trim();
                break;
            }
            case 532: {
                startpos = 302;
                final byte[] DataByte = new byte[1];
                // Decodes byte 302 on its own rather than taking a character from cardText, so its
                // result doesn't depend on how the earlier bytes decoded.
                DataByte[0] = this.CardData[startpos];
                final String MemData1 = new String(DataByte);
                CardInfo = CardInfo + MemData1;
                break;
            }
            case 533: {
                startpos = 303;
                CardInfo = CardInfo + cardText.substring(startpos, startpos + 5);
                break;
            }
            default: {
                // Codes 60928 to 60957 select one of 30 consecutive 70-character records starting
                // at 402. For example, 60930 gives 402 + 2 * 70 = 542, the slice 542 to 612, and
                // the last record ends at 2502, inside the 4000-byte buffer.
                if (fieldname >= 60928 && fieldname <= 60957) {
                    startpos = 402 + (fieldname - 60928) * 70;
                    CardInfo = CardInfo + cardText.substring(startpos, startpos + 70);
                    break;
                }
                CardInfo = "Test";
                break;
            }
        }
        return CardInfo;
    }

    /**
     * Accepts the ID only when its first four characters are "1000" or "1010"; an ID shorter than
     * four characters throws StringIndexOutOfBoundsException. Every call prints the prefix to
     * standard output with no newline.
     */
    public boolean CheckCardValidity(final String cardIDStr) {
        final String[] AryValidCard = {"1000", "1010"};
        final String CardIdPrifixStr = cardIDStr.substring(0, 4);
        System.out.print(CardIdPrifixStr);
        return CardIdPrifixStr.equalsIgnoreCase(AryValidCard[0]) || CardIdPrifixStr.equalsIgnoreCase(AryValidCard[1]);
    }

    /**
     * With fromIndex 0, true when search is absent; otherwise true when it occurs at or after
     * fromIndex at an index above 0, so ("12.50", ".", 1) is true.
     */
    public boolean CheckPayableAmountFormat(final String text, final String search, final int fromIndex) {
        boolean ChkField = false;
        if (fromIndex == 0) {
            return text.indexOf(search) < 0;
        }
        // A found index is already at least fromIndex, so the > 0 test only matters for a negative
        // fromIndex, which indexOf treats as 0; a match at index 0 then returns false.
        if (text.indexOf(search, fromIndex) > 0) {
            ChkField = true;
        }
        return ChkField;
    }

    /**
     * Parses the text as a double and rounds amount times 100 to whole cents, so "12.5" gives
     * 1250, and any total of 50000 cents or more comes back as 55555. Text that fails to parse
     * returns 0, but a null argument makes Double.parseDouble throw NullPointerException, which is
     * not caught. The float parse feeds only debug output.
     */
    public int ConvertPayableAmount(final String AmountStr) {
        try {
            final double dtotal = Double.parseDouble(AmountStr);
            final float ftotal = Float.parseFloat(AmountStr);
            int itotal = (int) Math.round(dtotal * 100.0);
            if (Generic.DEBUG_FLG) {
                System.out.println("card: total payable(cents):" + itotal);
                System.out.println("card: ftotal(cents):" + Math.round(ftotal * 100.0f));
            }
            if (itotal >= 50000) {
                itotal = 55555;
            }
                return itotal;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns 0 for any text containing "$". Non-empty text is converted only when it has no "."
     * or starts with one: "12" gives 1200, ".5" becomes ".50" and gives 50, while "12.50" (dot at
     * index 2) skips conversion and returns 0. Non-numeric text reaching parseDouble throws
     * NumberFormatException uncaught, and the same 55555 cap for 50000 cents or more applies.
     */
    public int ConvertPayableAmount(final String AmountStr, final String DollarDecInd) {
        int itotal = 0;
        if (AmountStr.indexOf("$") >= 0) {
            return itotal;
        }
        if (AmountStr.length() >= 1) {
            final int index = AmountStr.indexOf(".");
            System.out.println("card: index1 :" + index);
            int plen = 0;
            plen = index;
            // plen equals index, so the test reduces to index <= 0: no dot (-1) or a leading dot
            // (0).
            if (index <= 2 && plen <= 0) {
                String newAmountStr = "";
                if (plen == 0) {
                    newAmountStr = AmountStr + "0";
                } else {
                    newAmountStr = AmountStr;
                }
                final double dtotal = Double.parseDouble(newAmountStr);
                itotal = (int) Math.round(dtotal * 100.0);
            }
        } else {
            // Reached only for empty text, where Double.parseDouble throws NumberFormatException.
            final double dtotal = Double.parseDouble(AmountStr);
            itotal = (int) Math.round(dtotal * 100.0);
        }
        if (itotal >= 50000) {
            itotal = 55555;
        }
        return itotal;
    }
}
