/*
 * Holds four strings set by the package-private constructor and read back through getters.
 */
package com.talritix.nfc;

public class OTPageInfo{
	String ACSUrl;
	String TermUrl;
	String PaReq;
	String MD;
	
	public String getACSUrl(){return ACSUrl;}
	public String getTermUrl(){return TermUrl;}
	public String getPaReq(){return PaReq;}
	public String getMD(){return MD;}
	/**
	 * Takes paReq second and termUrl third, unlike the field order.
	 */
	OTPageInfo(String acsUrl, String paReq, String termUrl, String md){
		ACSUrl = acsUrl;
		TermUrl = termUrl;
		PaReq = paReq;
		MD = md;
	}
}
