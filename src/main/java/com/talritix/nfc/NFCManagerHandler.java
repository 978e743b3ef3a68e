package com.talritix.nfc;

/**

* Interface class defines the Handler for different operation
*/

public interface NFCManagerHandler {
	/*
     * The operation codes for the handler.
     * 
	 */

	public static final int TXN_HISTORY = 1; // Check Transaction History
	/**
	 * getCurrentOperation returns one of these codes; FevocardHandler, for example, returns FEVO,
	 * which is 7.
	 */
	public static final int CARD_DETAILS = 2; // Check Card Details
	public static final int TOPUP = 3; // Top Up
	public static final int UPDATE = 4; // Update
	public static final int E_COUPON = 5; // Perform E-Coupon
	public static final int E_TICKET = 6;// Perform E-Ticket purchase
	public static final int FEVO = 7; // Perform Fevo
	public static final int CROSS_BORDER = 8; // Perform Cross-border e-purse top-up

	/*
     * Return the operation going on now
     * 
     * @return The current operation
     */
	public int getCurrentOperation();

	/*
     * Return the progress of the current operation
     * 
     * @param No
     * 
     * @return The progress
	 */
	public int getProgress();

}
