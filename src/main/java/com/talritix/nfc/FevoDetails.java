/*
 * Plain holder for the partial PAN, user ID and expiry date returned by
 * EzlNFCManager.getFevoDetails; each field stays null until its setter runs.
 */
package com.talritix.nfc;

public class FevoDetails {

	private String partialPan;
	private String userId;
	private String expiryDate;
	
	public String getExpiryDate() {
		return expiryDate;
	}
	public String getPartialPan() {
		return partialPan;
	}
	public String getUserId() {
		return userId;
	}
	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}
	public void setPartialPan(String partialPan) {
		this.partialPan = partialPan;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
}
