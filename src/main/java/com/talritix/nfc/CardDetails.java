/*
 * Plain holder for card values, with public fields and matching getters. Nothing here fills it, so
 * the string fields and txnHistory stay null until assigned from outside, while lastTxn starts as
 * a fresh Transaction.
 */
package com.talritix.nfc;

public class CardDetails
{
    public String can;
    public String status;
    public String expiryDate;
    public String auloloadAmount;
    public String autoloadStatus;
    public String purseBalance;
    public int intPurseBalance;
    public int HistoryRecordNum;
    public Transaction[] txnHistory;

    public Transaction lastTxn = new Transaction();

    public CardDetails(){
    }

    public String getCan() {
        return can;
    }

    public String getCardStatus(){
        return this.status;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getAutoloadAmt() {
        return auloloadAmount;
    }

    public String getAutoloadStatus() {
        return autoloadStatus;
    }

    public String getPurseBal() {
        return purseBalance;
    }

    public int getPurseBalInt() {
        return intPurseBalance;
    }

    /**
     * HistoryRecordNum is set independently of txnHistory, so it need not equal that array's
     * length.
     */
    public int getTxnLogNum(){
        return HistoryRecordNum;
    }

    public Transaction[] getTxnLog(){
        return txnHistory;
    }

    public Transaction getLastTxn(){
        return lastTxn;
    }

}
