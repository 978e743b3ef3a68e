/*
 * Sends form-encoded HTTPS POST requests to a payment web service and turns each reply into a
 * result string or an NFCMException. The constructor stores the environment in a static field, and
 * getUrlString turns that environment into a base URL. processConvenientFee and processPayment
 * each build the full URL with a method name, fill the shared nvps list, create a MyHttpClient and
 * post. doAdHocPayment adds a CRC-16 of the joined inputs as a final field. In each reply only the
 * last line that contains "&" is kept. doAdHocPayment then splits that line into a status, a code
 * and a message.
 */
package com.talritix.nfc.payment;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.talritix.nfc.NFCMException;
import com.talritix.nfc.PaymentInfo;
import com.talritix.nfc.ssl.MyHttpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

public class GenericPayment {
	public static final String STR_SLASH = "/";
	public static final String LOG_TAG = "payment";
	public static final String INPUT_CUR = "SGD";
	public static final String INPUT_MID = "123456789";
	public static  final int APPL_ID = 103;
	public static final int TOKEN_PM = 0;
	public static final int NORMAL_PM = 0;
	public static final int ENV_PARAM = 0;
	public static String mssUrl = null;
	/**
	 * Static, so every instance shares it: each constructor overwrites it, and the most recently
	 * built instance decides the environment for all later calls.
	 */
	private static EnvEnumType envParam;
	private static PayEnumType payType;
	Context context;
	MyHttpClient client;
	boolean isDebug;
	boolean isProdMode;
	/**
	 * nvps and completeUrl are reset by each request method just before it posts, and PaymentTask
	 * reads whatever values they hold when it runs.
	 */
	List<NameValuePair> nvps;
	String completeUrl;
	static PaymentInfo pmInfo;
	public static final String delimiter = "&";
	
	/**
	 * Only the production and test environments are chosen here; ENV_LOCAL and ENV_CONVENIENT_FEE
	 * can be reached only through setEnvParam.
	 */
	public GenericPayment(Context context, boolean isDebug, boolean isProdMode) {
		this.context = context;
		this.isDebug = isDebug;
		this.isProdMode = isProdMode;
		if(isProdMode) {
			setEnvParam(EnvEnumType.ENV_PRODUCTION);
		}else {
			setEnvParam(EnvEnumType.ENV_TEST);
		}
	}

	/**
	 * Joins the values with "&" and puts no delimiter after the last one, e.g. {"103","20","5.00"}
	 * gives "103&20&5.00"; an empty array gives "" and a null element becomes "null".
	 */
	protected static String appendInputData(String[] value) {
		String result = "";
		int len = value.length;
		int i = 0;
		for(String s: value) {
			if(i == len -1) {
				result += s;
			}
			else {
				result += (s + delimiter);
			}
			i ++;
		}

		return result;
	}
	
	
	/**
	 * Uses the same joining as appendInputData, over a fixed set of seven fields with the
	 * application id first.
	 */
	private static String appendInputTocomputeChecksum(int application_Id, String inputmodeind, String inputdataTxnAmt, String inputdataRefTxnRef
			, String inputpayType, String inputTranstype, String inputCCnum) {
		String result = "";
		String[] value = {Integer.toString(application_Id), inputmodeind, inputdataTxnAmt, inputdataRefTxnRef, inputpayType, 
				inputTranstype, inputCCnum};
		
		int len = value.length;
		int i = 0;
		for(String s: value) {
			if(i == len -1) {
				result += s;
			}
			else {
				result += (s + delimiter);
			}
			i ++;
		}

		return result;
		
	}

	public static String checkPaymentResponse(String str) {
		
		return null;
	}
	

	/**
	 * Runs a CRC-16 CCITT update on each byte of data in the platform default charset, starting
	 * from 0xffff and complementing at the end, so the result always lies in 0..0xffff; empty data
	 * leaves 0xffff, which complements to 0.
	 */
	protected static int computeCRC(String data,int _length){
	    int     crc = 0xffff;
	    char    cCurrent;
	    int     nValue;

	    byte[] bytes = data.getBytes();
	    /* Calculate the CCITT-CRC16 data using the data */
	    for ( byte b: bytes) {
	        // A negative byte widens to a char with its high bits set, but the mask to 0xff on the
	        // next line keeps only the low 8 bits of each byte.
	        cCurrent = (char) b;
	        nValue = (crc ^ cCurrent) & 0xffff;
	        nValue = (nValue ^ (nValue << 4 & 0xff)) & 0xff;
	        crc = ((crc >> 8 & 0xffff) ^ (nValue << 8 & 0xffff)
	                ^ (nValue << 3 & 0xffff)
	                ^ (nValue >> 4 & 0xffff)) & 0xffff;
	    }
	    crc = ~crc & 0xffff;
	    return crc;
	}

	/**
	 * Computes the CRC over the seven-field "&"-joined string built by
	 * appendInputTocomputeChecksum.
	 */
	private static int computeInputChecksum(int application_Id, String inputmodeind, String inputdataTxnAmt, String inputdataRefTxnRef
			, String inputpayType, String inputTranstype, String inputCCnum) {
		String data = appendInputTocomputeChecksum(application_Id, inputmodeind, inputdataTxnAmt, inputdataRefTxnRef, 
				inputpayType, inputTranstype, inputCCnum);
		return computeCRC(data, data.length()); 
	}

	public static EnvEnumType getEnvParam() {
		return envParam;
	}

	private static String getTxnReference(String inputdataTxnRef) {
		return inputdataTxnRef;
	}

	/**
	 * Maps each environment to its service base URL, which the payment.url setting replaces when
	 * set. Method names are appended after a slash by the callers.
	 */
	private static String getUrlString(EnvEnumType env) {
		String result ="";
		// env must be non-null, because switching on a null enum throws NullPointerException
		// before any default applies.
		switch(env) {
		case ENV_PRODUCTION:
			result = "https://203.0.113.10:443/msservices/msservices.asmx";
			break;
		case ENV_TEST:
			result = "https://203.0.113.20:443/sslmss/msservices.asmx";
			break;
		case ENV_LOCAL:
			result = "https://192.168.40.104:443/sslmss/msservices.asmx";
			break;
		case ENV_CONVENIENT_FEE:
			result = "https://192.168.40.104:443/sslmss/msservices.asmx";
			break;
		default:
			result = "http://localhost/msservices/MSServices.asmx";
			break;
		}
		return System.getProperty("payment.url", result);
	}

	private String getUserToken(String cc, int appId, String inputdataMerId, String inputdataTxnCur , 
			String amount,String txnRef, String tokenDate, String checksum) {
		return null;
	}

	public static void setEnvParam(EnvEnumType envParam) {
		GenericPayment.envParam = envParam;
	}

	/**
	 * Each character of des is a separate delimiter, empty tokens are skipped and each token is
	 * trimmed, so "a & b&&c" split on "&" gives ["a","b","c"].
	 */
	protected static String[] splitStrings(String source, String des) {
		int i = 0;
		StringTokenizer st = new StringTokenizer(source, des);
		String [] resultStr = new String[st.countTokens()];
		while (st.hasMoreElements()){
			resultStr[i] = st.nextElement().toString().trim();
			i++;
		}
		return resultStr;
	}

	/**
	 * Returns the lowercase hex SHA-1 of first + "&" + second, which is 40 characters. It returns null
	 * if any exception is thrown.
	 */
	protected String computeChecksumData(String first, String second){
		String result = null;
		String joined = first + "&" + second;
		StringBuffer sb = new StringBuffer();

		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.reset();

			// getBytes uses the platform default charset, so non-ASCII input can hash differently
			// on different devices.
			byte[] buffer=joined.getBytes();

			md.update(buffer);//update the digest

			byte[] digest = md.digest(); //complete the computation and return the computation value

			for (int i = 0; i < digest.length; i++) {  //format the digest
				// Masking with 0xFF makes the byte unsigned, and a single hex digit is padded with
				// "0", so 0x0a is written as "0a" and every byte takes two characters.
				String s = Integer.toHexString(digest[i] & 0xFF); //convert to unsigned
				sb.append(s.length() == 1?"0"+s:s);
			}

			result = sb.toString();

		} catch (NoSuchAlgorithmException e) {
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Posts nvps to completeUrl on a background thread with the client field, so a caller must set
	 * all three first; it returns null when client is null or when any exception is thrown,
	 * including a missing params[0].
	 */
	private class PaymentTask extends AsyncTask<String, Void, HttpResponse> {

		@Override
		protected HttpResponse doInBackground(String... params) {
			HttpResponse result = null;
			try {

				new HttpGet(params[0]);
				HttpPost request = new HttpPost(completeUrl);
				request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
				if(client != null) {
					result = client.execute(request,  new BasicHttpContext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

	}

	/**
	 * Used to get the convenient fee based on input amount ( transaction amount)
	 * @param inputDataTxnAmt --- Transaction amount
	 * @return String
	 * @throws NFCMException on network or server failure
	 */
	public String processConvenientFee (String inputDataTxnAmt) throws NFCMException {
		String result = "";
		String methodName;
		methodName = "MS_ProvideTopupFees";
		// The URL is rebuilt from the current static environment on every call, so a later
		// setEnvParam or constructor call affects the next request.
		mssUrl = getUrlString(getEnvParam());
		completeUrl = mssUrl + STR_SLASH + methodName + "?";

		String[] value = {Integer.toString(APPL_ID), inputDataTxnAmt};
		String[] names = {"applicationId", "topupAmount"};
		nvps = new ArrayList<NameValuePair>();
		for (int i=0; i<value.length; i++){
			NameValuePair nvp = new BasicNameValuePair(names[i], value[i]);
			nvps.add(nvp);
		}

		try{
			// Each call creates a fresh client and replaces the client field.
			client = new MyHttpClient(context, isProdMode);
			HttpPost request = new HttpPost(completeUrl); 
			
			request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = client.execute(request, new BasicHttpContext());
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			String reason = status.getReasonPhrase();
			// Status codes from 200 to 300 inclusive are accepted; any other code throws
			// ERROR_CONVENIENCE_FEE, which the NFCMException catch below rethrows unchanged.
			if(code<200||code>300){
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_CONVENIENCE_FEE], null, NFCMException.ERROR_CONVENIENCE_FEE);
			}
			BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			result = "";
			String line = "";
			while ((line = rd.readLine()) != null) {
				String html = line;
				// fromHtml decodes entities such as &amp;, so only the decoded line shows the "&"
				// delimiters. The last line that contains "&" wins, and if no line contains one
				// the result stays "".
				html = Html.fromHtml(html).toString();
				System.out.println(html);
				if(html.contains("&")) {
					result = html;
				}
			}
			rd.close();
			if(isDebug) {
				Log.d(LOG_TAG, "status line is: " + result);
			}
		} catch (SocketException e) {
			if(isDebug) {
				e.printStackTrace();
			}
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SERVER_NOT_AVAILABLE], null, NFCMException.ERROR_SERVER_NOT_AVAILABLE);
		}catch (ConnectTimeoutException e) {
			if(isDebug) {
				e.printStackTrace();
			}
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_SERVER_NOT_AVAILABLE], null, NFCMException.ERROR_SERVER_NOT_AVAILABLE);
		} catch(NFCMException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_UNKNOWN], null, NFCMException.ERROR_UNKNOWN);
		}
		// The "&"-containing line is returned without being split or checked, unlike the payment
		// reply.
		return result;
	}
	
	/**
	 * Type 1 selects the recurrent-id method, and type 3 falls through to share type 2's card
	 * method; any other type gives "", which leaves the URL ending in "/?".
	 */
	public String setMethodName(int type) {
		String methodName = "";
		switch (type) {
		case 1:
			methodName = "MS_PaymentWRecurrentId";
			break;
		case 3:;
		case 2:
			methodName = "MS_PaymentWCCard";
			break;

		default:
			methodName = "";
			break;
		}
		return methodName;
	}

	/**
	 * Makes a payment with the data held in info.
	 * @param info payment details
	 * @return String
	 * @throws NFCMException on failure
	 */
	public String processPayment(PaymentInfo info) throws NFCMException {
		String result = "";
		String methodName = setMethodName(info.getPayType());
		// CanID is used unchanged as the transaction reference and is also stored through
		// PaymentInfo's static setter before any request is made.
		String inputdataRefTxnRef = getTxnReference(info.CanID);
		PaymentInfo.setTxnRef(inputdataRefTxnRef);
		mssUrl = getUrlString(getEnvParam());
		completeUrl = mssUrl + STR_SLASH + methodName + "?";
		// Only AD_HOC_MODE (2) sends a request; modes 1 and 3 throw ERROR_PAYMENT_MODE, and any
		// other value returns "" without contacting the server.
		switch(info.getPayMode()) {
		case PaymentMode.AD_HOC_MODE:
			result  = doAdHocPayment (info, methodName, inputdataRefTxnRef);
			break;
		case PaymentMode.ON_THE_PHONE_MODE:
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_MODE], null, NFCMException.ERROR_PAYMENT_MODE);

		case PaymentMode.ONE_TIME_REGISTRATION_MODE:
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_MODE], null, NFCMException.ERROR_PAYMENT_MODE);
		default:
			break;
		}
		return result;

	}
	

	private String doAdHocPayment(PaymentInfo info, String methodName,String inputdataRefTxnRef) throws NFCMException {
		String result = "";
		String inputModeInd;
		// The 3DS flag selects the mode indicator sent as inputModeInd: "10" when it is set, "20"
		// otherwise.
		if(info.get3DSMode()) {
			inputModeInd = "10";
		}else {
			inputModeInd="20";
		}
		String[] inputData = new String[]{Integer.toString(APPL_ID), inputModeInd, info.getLumSum(), inputdataRefTxnRef,
				Integer.toString(info.getPayType()), "SALE", info.ccNum, info.ccDate, info.ccCvv};
		// The CRC covers the nine fields in this exact order, e.g.
		// "103&20&amount&ref&2&SALE&num&date&cvv", so value must repeat that order and add the CRC
		// as the tenth field.
		String joinedInput = appendInputData(inputData);
		int inputDataCrc = computeCRC(joinedInput, joinedInput.length());
		String[] value = {Integer.toString(APPL_ID), inputModeInd, info.getLumSum(), inputdataRefTxnRef,
				Integer.toString(info.getPayType()), "SALE", info.ccNum, info.ccDate, info.ccCvv,Integer.toString(inputDataCrc)};

		// names is matched to value by index, so the two arrays must keep the same length and
		// order.
		String[] names = {"applicationId", "inputModeInd", "inputDataTxnAmt", "inputDataTxnRef",
				"inputPayType","inputTransType", "inputCCNum", "inputCCDate", "inputCCVVV", "inputDataCrc"};
		nvps = new ArrayList<NameValuePair>();
		for (int i=0; i<value.length; i++){
			NameValuePair nvp = new BasicNameValuePair(names[i], value[i]);
			nvps.add(nvp);
		}
		if(isDebug) {

			Log.d("LOG_TAG", "-------------Input params-----------------");
			String log = "";
			for(int i=0; i<value.length; i++) {
				// card data is not written to the log
				String shown = names[i].startsWith("inputCC") ? "***" : value[i];
				log += names[i] + "=" + shown + delimiter;
			}
			Log.d("LOG_TAG", "parameters are: " + log);
		}
		try{
			client = new MyHttpClient(context, isProdMode); 
			HttpPost request = new HttpPost(completeUrl); 
			if(isDebug) {
				Log.d("PAYMENT", "url is: " + completeUrl);
			}
			request.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			HttpResponse response = client.execute(request, new BasicHttpContext());
			StatusLine status = response.getStatusLine();
			int code = status.getStatusCode();
			String reason = status.getReasonPhrase();
			if(isDebug) {
				Log.d(LOG_TAG, "resp code is: " + code + "resp reason is: " + reason); 
			}
			// Uses the same inclusive 200 to 300 range as processConvenientFee; any other code
			// throws ERROR_PAYMENT_NOT_SUCCESSFUL.
			if(code>=200&&code<=300){
				BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				result = "";
				String line = "";
				while ((line = rd.readLine()) != null) {
					if(isDebug)
						Log.d(LOG_TAG,line);
					String html = line;
					html = Html.fromHtml(html).toString();
					if(isDebug)
						Log.d(LOG_TAG,html);
					if(html.contains("&")) {
						result = html;
					}
				}			
				rd.close();
				if(isDebug) {
					Log.d(LOG_TAG, "status line is :" + result);
				}

				// The reply must have at least three "&" fields: status, code and message. An
				// empty result splits to [""] of length 1 and throws with code 0.
				String[] resultItem = result.split("&");
				if(resultItem==null || resultItem.length <3) {
					// this is an error value;
					throw new NFCMException("payment return not correct",null,0);
				} else {
					// A status of "1", compared ignoring case, is success, and the whole reply
					// line is returned to processPayment.
					if(resultItem[0].equalsIgnoreCase("1")) {
						return result;
					}else {
						Log.d("TOPUP_PAYMENT",resultItem[2]);
						// A code containing "AUTF" is reported as not successful before any
						// attempt to parse it as a number.
						if(resultItem[1].contains("AUTF")) {
							throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL], null, NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL);
						} else {
							// A non-numeric code makes parseInt throw NumberFormatException, which
							// the generic catch turns into ERROR_PAYMENT_NOT_SUCCESSFUL; for
							// example "0&9600&msg" maps to ERROR_INSUFFICIENT_FUND.
							int errorCode = Integer.parseInt(resultItem[1]);
							switch(errorCode) {
							case 9202:
								throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_TIMEOUT], null, NFCMException.ERROR_PAYMENT_TIMEOUT);
							case 9516:
								throw new NFCMException(NFCMException.desc[NFCMException.ERROR_EXCEED_MAX_PURSE_LIMIT], null, NFCMException.ERROR_EXCEED_MAX_PURSE_LIMIT);
							case 9512:;
							case 9519:;
							case 9654:;
							case 9655:;
							case 9609:
								throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_AMOUNT], null, NFCMException.ERROR_PAYMENT_AMOUNT);
							case 9524:;
							case 9600:
								throw new NFCMException(NFCMException.desc[NFCMException.ERROR_INSUFFICIENT_FUND], null, NFCMException.ERROR_INSUFFICIENT_FUND);
							case 9213:;
							case 9217:;
							case 9300:;
							case 9301:;
							case 9302:
								throw new NFCMException(NFCMException.desc[NFCMException.ERROR_INCORRECT_PAYMENT_INFO], null, NFCMException.ERROR_INCORRECT_PAYMENT_INFO);
							default:
								throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL], null, NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL);
							}
						}

					}
				}

			}
			else{
				throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL], null, NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL);
			}
		} catch(NFCMException e) {
			if(isDebug) {
				e.printStackTrace();
			}
			throw e;
		} catch(Exception e){
			if(isDebug) {
				e.printStackTrace();
			}
			throw new NFCMException(NFCMException.desc[NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL], null, NFCMException.ERROR_PAYMENT_NOT_SUCCESSFUL);
		}
	}

	public static enum PayEnumType {
		ONE_TIME_REGISTRATION, AD_HOC, ON_CARD
	}
	/**
	 * getUrlString maps each of these constants to its own base URL.
	 */
	public static enum EnvEnumType {
		ENV_PRODUCTION, ENV_TEST, ENV_LOCAL, ENV_CONVENIENT_FEE
	}
}
