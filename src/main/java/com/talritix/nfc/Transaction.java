/*
 * Holds the decoded text of one transaction in public fields with no logic; each field stays null
 * until assigned.
 */
package com.talritix.nfc;

/**
 * One purse transaction as decoded by CardInfoHandler: type text, amount, date and time, the eight
 * user-data characters and the autoload amount.
 */
public class Transaction {
	public String txnType;
	public String txnAmt;
	public String txnDatetime;
	public String txnUserData;
	public String txnALAmt;

	public Transaction() {
	}
}
