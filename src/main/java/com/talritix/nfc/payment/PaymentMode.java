package com.talritix.nfc.payment;

/**
 * It includes the payment mode list
 */
public interface PaymentMode {

	/**
	 * processPayment matches on these values; only AD_HOC_MODE reaches the server.
	 */
	public static final int ONE_TIME_REGISTRATION_MODE = 1;
	public static final int ON_THE_PHONE_MODE = 3;
	public static final int AD_HOC_MODE = 2;
}
