/*
 * Declares the CEPAS purse APDU byte templates and the operations a purse back end offers: a
 * challenge, purse and log reads, a secure purse read, a credit and a card serial number.
 */
package com.talritix.nfc.se;

import com.talritix.nfc.NFCMException;

// APDU templates for the CEPAS purse application
public interface CEPASCommandSet {

	public static byte[] CEPAS_Select =
			 	{ 0x00, (byte)0xA4, 0x00, 0x00, 0x02, 0x40, 0x00 };
	
	public static byte[] CEPAS_SpecialCmd =
			{ 0x00, 0x00, 0x00, 0x00, 0x0C, 0x00, 0x00, 0x00, 0x00,
			               0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	public static byte[] CEPAS_ReadPurse =
		      { (byte)0x90, 0x32, 0x03, 0x00, 0x00, 0x00, 0x00 };
	
	/**
	 * ReadLog and ReadLog2 differ only at index 5, which is the byte GangnamUICCAccess.readLog
	 * overwrites with the log index, so index 1 there gives exactly ReadLog2.
	 */
	public static byte[] CEPAS_ReadLog =
		      { (byte)0x90, 0x32, 0x03, 0x00, 0x01, 0x00, 0x10 };
	
	public static byte[] CEPAS_ReadLog2 =
		      { (byte)0x90, 0x32, 0x03, 0x00, 0x01, 0x01, 0x10 };
	
	public static byte[] GetChallenge =
			{0x00, (byte)0x84, 0x00, 0x00, 0x08};
	
	public abstract byte[] getChallenge() throws NFCMException;

	public abstract byte[] readPurse() throws NFCMException;

	public abstract byte[] getCSN();

	public abstract byte[] secureReadPurse(byte[] command) throws NFCMException;

	public abstract byte[] credit(byte[] command) throws NFCMException;

	public abstract byte[] readLog(int index) throws NFCMException;
}
