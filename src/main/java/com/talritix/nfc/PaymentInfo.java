package com.talritix.nfc;

/**
 * This class includes the data required to perform a Payment operation
 * For this class, only the transaction reference is static and shared by all instances
 */
public class PaymentInfo {
	/**
	 * This is static, so every PaymentInfo reads the last reference set through setTxnRef.
	 */
	static String txnReference;
	public String userLoginId;
	public String userLoginPIN;
	public String ccNum;
	public String CanID;
	public String ccCvv;
	public String ccDate;
	public String pAmount;
	public String pAmountWithCF;
	public int convenientFee;

	public int payMode;
	public int payType;
	public boolean is3DS;

	/*
	 * returns the transaction reference
	 * 
	 */
	
	public static String getTxnRef() {
		return PaymentInfo.txnReference;
	}
	
	/*
	 * Set the transaction reference.
	 * It is shared by all PaymentInfo objects
	 */
	
	public static void setTxnRef(String ref) {
		PaymentInfo.txnReference = ref;
	}

	/*
	 * Return the credit card number
	 */
	public String GetCCNum() {
		return ccNum;
	}
	/*
	 * Return the 3ds Mode
	 * 
	 */
	public boolean get3DSMode() {
		return this.is3DS;
	}
	/*
	 * Return the CAN
	 */
	public String getCAN() {
		return CanID;
	}

	/*
	 * Return the Credit Card Expiry date
	 */
	public String getCExpDate() {
		return ccDate;
	}
	
	/*
	 * Return the Credit Card verification value
	 */
	public String getCVV() {
		return ccCvv;
	}
	
	/*
	 * Return the total sum of the payment amount and convenient fee charge,
	 * formatted with two decimal places
	 * 
	 */
	public String getLumSum(){
		// pAmount must parse as a plain integer. Together with convenientFee it is counted in
		// hundredths. For example, "1250" plus 50 gives 1300, returned as "13.00".
		int lumsum =  Integer.parseInt(this.pAmount);
		lumsum += this.convenientFee;
		String digits = Integer.toString(lumsum);
		// The last two digits become the decimals. A two-digit total such as 50 gives ".50", and a
		// one-digit total makes substring throw.
		String result = digits.substring(0, digits.length() -2);
		result+=".";
		result+=digits.substring(digits.length()-2, digits.length());
		return result;
	}
	
	/*
	 * Return the pMode
	 * 
	 */
	public int getPayMode() { 
		return this.payMode;
	}
	
	
	/*
	 * Return the transPayMent type
	 */
	public int getPayType() {
		return payType;
	}

	/*
	 * Return the amount to be payed
	 * 
	 */
	public String getPaymentAmount() {
		return pAmount;
	}

	/*
	 * Return the User LogIn Id
	 */
	public String getUserLoginId() {
		return userLoginId;
	}

	/*
	 * Return the User LogIn pin
	 */
	public String getUserLoginPIN() {
		return userLoginPIN;
	}

	/*
	 * Set the 3DS Mode
	 * 
	 */
	public void set3DSMode(boolean is3DS) {
		this.is3DS = is3DS;
	}
	/*
	 * Set the CAN
	 * 
	 */
	public void setCAN(String canDetails) {
		CanID = canDetails;
	}

	/*
	 * Set the CC Num
	 * 
	 */
	public void setCCNum(String ccdetails) {
		this.ccNum = ccdetails;
	}

	/*
	 * Set the CC Expired date
	 * 
	 */
	public void setCExpDate(String ccdate) {
		ccDate = ccdate;
	}

	/*
	 * Set the CC CVV number
	 * 
	 */
	public void setCVV(String cc_cvv) {
		this.ccCvv = cc_cvv;
	}
	
	/*
	 * Setting the convenient fee charges
	 * 
	 */
	public void setConvenientFee(int cf){
	    // The fee uses the same hundredths as pAmount. In this class it is added only by
	    // getLumSum.
	    this.convenientFee=cf;
	}
	
	/*
	 * Setting the pMode
	 */
	public void setPayMode(int mode) {
		payMode = mode;
	}
	
	
	/*
	 * Set the paytype 
	 * 
	 */
	public void setPayType(int payType) {
		this.payType = payType;
	}

	/*
	 * Set the amount to be payed
	 * 
	 */
	public void setPaymentAmount(String amount) {
		this.pAmount = amount;
	}

	/*
	 * Set the purse log in Id
	 * 
	 */
	public void setUserLoginId(String UserId) {
		userLoginId = UserId;
	}

	/*
	 * Set the User Log In Pin 
	 * 
	 */
	public void setUserLoginPIN(String UserPIN) {
		userLoginPIN = UserPIN;
	}

}
