/*
 * Signs, encrypts and posts XML requests for top-up, card payment, top-up status and login, then
 * verifies, decrypts and unpacks the XML reply into a TopUpResult or LoginLockout. Each public
 * method sets requestType and the object to fill, then runs buildRequestXml, sendRequest and, in
 * most cases, parseResponse, in that order. All three read that shared state, so one instance can
 * serve only one call at a time. The RSA key pair is read once from raw resources when the client
 * is built. topUp stores the AES key and TopUpResult in WalletSession, and payByCard and
 * queryTopUpStatus reuse both, so they depend on a topUp having run first.
 */
package sg.selmelio.m1.wallet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import sg.selmelio.m1.wallet.card.LoginLockout;
import sg.selmelio.m1.wallet.card.TopUpResult;
import sg.com.m1.nfcwallet.R;

public class NaradaClient {
  private static final String TAG = NaradaClient.class.getSimpleName();
  
  static {
    // Runs once at class load, before any key or cipher work, so every getInstance(..., "BC")
    // lookup below finds the Bouncy Castle provider; addProvider leaves an already registered
    // provider in place and returns -1.
    Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
  }
  
  // Maps server error codes to string resource ids.
  private static final Map<String, Integer> errorStringIds;
  static 
  {
    Map<String, Integer> errorMap = new HashMap<String, Integer>();
    errorMap.put("DUPTXN",R.string.m1ppmc_api_ERROR_GENERAL);
    errorMap.put("010",R.string.m1ppmc_api_ERROR_GENERAL);
    errorMap.put("CRDEXP",R.string.m1ppmc_api_ERROR_EXPIRED_CARD);
    errorMap.put("019",R.string.m1ppmc_api_ERROR_GENERAL);
    errorMap.put("110",R.string.m1ppmc_api_ERROR_GENERAL);
    errorMap.put("109",R.string.m1ppmc_api_ERROR_EXCEED_LIMIT);
    errorMap.put("UNREGS",R.string.m1ppmc_api_ERROR_UNREG);
    errorMap.put("LESZER",R.string.m1ppmc_api_ERROR_OVER_THOUSAND);
    errorMap.put("WRGPAS", R.string.m1ppmc_api_ERROR_WRONG_PASS);
    // Wrapped read-only so the shared static table cannot change after class initialisation; codes
    // absent from it are handled by getErrorStringId.
    errorStringIds = Collections.unmodifiableMap(errorMap);
  }
  /**
   * Used to encrypt the outgoing AES session key and to verify the signature on each decrypted
   * reply.
   */
  private final PublicKey publicKey;
  /**
   * Used to sign each request's plaintext and to unwrap the AES key the server sends back with its
   * reply.
   */
  private final PrivateKey privateKey;
  
  private final Context context;
  
  /**
   * Selects the request flavour read by buildRequestXml and sendRequest: 1 is topUp, 2 payByCard,
   * 3 queryTopUpStatus, 4 login. It is null until a public method sets it, so the private request
   * methods are reached only through those.
   */
  private Integer requestType;
  
  /**
   * Target for header error fields and parsed body fields on request types 1 to 3; taken from, or
   * handed back to, WalletSession.
   */
  private TopUpResult topUpData;
  /**
   * Target for request type 4; the header ErrorCode and ErrorDetails go into its pin and token.
   */
  private LoginLockout cardDetails;
  /**
   * Set only by topUp, and later passed by payByCard to buildRequestXml.
   */
  private String txnRefNo;

  /**
   * Throws one of the declared exceptions if either key resource cannot be read or is not a valid
   * RSA key, so a built client always holds both keys.
   */
  public NaradaClient(final Context context) throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    this.context = context;
    privateKey = loadPrivateKey();
    publicKey = loadPublicKey();
  }
  
  // Returns the text following the current start tag, or an empty string if there is none.
  private String readElementText(final XmlPullParser parser) throws IOException, XmlPullParserException {
    String text = "";
    // next() consumes one event: for an empty element it returns END_TAG and for a nested element
    // START_TAG, leaving the result empty; because that event is consumed here, the caller's
    // following next() moves past it.
    if (parser.next() == XmlPullParser.TEXT) {
      text = parser.getText();
    }
    return text;
  }

  /**
   * Reads the raw resource fully into memory and decodes it as a PKCS#8 DER private RSA key
   * through the Bouncy Castle factory.
   */
  private final PrivateKey loadPrivateKey() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    Log.i(TAG, "parsePrivateKey");
    InputStream keyStream = null;
    ByteArrayOutputStream outputStream = null;
    try {
      keyStream = this.context.getResources().openRawResource(R.raw.ycs_pvt);            
      outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int length = 0;
      // read may return fewer bytes than the buffer holds, so only the first length bytes are
      // copied; -1 marks end of stream.
      while( (length = keyStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }       
      outputStream.flush();
      final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(outputStream.toByteArray());
      KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
      return factory.generatePrivate(keySpec);
    } finally {
      if (keyStream != null) {
        try {
          keyStream.close();
        } catch (final IOException e) {
          Log.w(TAG, "Error closing InputStream @ parsePrivateKey " + e);
          keyStream = null;
        }
      }
      
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (final IOException e) {
          Log.w(TAG, "Error closing OutputStream @ parsePrivateKey " + e);
          outputStream = null;
        }
      }
    }
  }
  
  public final static Integer getErrorStringId(final String errorCode) {
    Integer stringId = errorStringIds.get(errorCode);
    // Unknown codes, and a null code since HashMap returns null for a missing or null key, fall
    // back to the general message; for example "WRGPAS" maps to the wrong-password string and
    // "999" to the general one.
    if (stringId == null) {
      stringId = R.string.m1ppmc_api_ERROR_GENERAL;
    }
    return stringId;
  }

  @SuppressLint({"SimpleDateFormat", "TrulyRandom"})
  private final String buildRequestXml(final String processingCode, final String txnRefNo,
      final String data)
      throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

    // The pattern writes milliseconds as the literal 000 and the offset as the literal text 0800,
    // while the hours themselves come from the device's default time zone.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000 0800");
    String todayValue = formatter.format(new Date());
    // -------------Header fields, NO_DATA channel start------------------
    final String processingCodeTag = "<ProcessingCode>"+ processingCode + "</ProcessingCode>";
    final String timeStampTag = "<MessageTimeStamp>"+ todayValue + "</MessageTimeStamp>";
    final String auditReferenceTag = "<SystemAuditReference>NO_DATA</SystemAuditReference>";
    final String messageIdentifierTag = "<MessageIdentifer>MOBILE</MessageIdentifer>";
    final String countryCodeTag = "<CountryCode>SG</CountryCode>";
    final String entryModeTag = "<EntryMode>NO_DATA</EntryMode>";
    final String channelTypeTag= "<ChannelType>NO_DATA</ChannelType>";
    final String merchantCategoryCodeTag= "<MerchantCategoryCode>M1</MerchantCategoryCode>";
    final String channelIdentifierTag = "<ChannelIdentifer>NO_DATA</ChannelIdentifer>";
    // -------------Header fields, NO_DATA channel end------------------

    // -------------Header fields, MOBILE channel start------------------
    final String mobileProcessingCodeTag = "<ProcessingCode>"+ processingCode + "</ProcessingCode>";
    // This set differs from the one above only in ChannelType and ChannelIdentifer, which read
    // MOBILE instead of NO_DATA; it is used only for request type 4.
    final String mobileTimeStampTag = "<MessageTimeStamp>"+ todayValue + "</MessageTimeStamp>";
    final String mobileAuditReferenceTag = "<SystemAuditReference>NO_DATA</SystemAuditReference>";
    final String mobileMessageIdentifierTag = "<MessageIdentifer>MOBILE</MessageIdentifer>";
    final String mobileCountryCodeTag = "<CountryCode>SG</CountryCode>";
    final String mobileEntryModeTag = "<EntryMode>NO_DATA</EntryMode>";
    final String mobileChannelTypeTag= "<ChannelType>MOBILE</ChannelType>";
    final String mobileMerchantCategoryCodeTag= "<MerchantCategoryCode>M1</MerchantCategoryCode>";
    final String mobileChannelIdentifierTag = "<ChannelIdentifer>MOBILE</ChannelIdentifer>";
    // -------------Header fields, MOBILE channel end------------------

    final Signature signature = Signature.getInstance("SHA1withRSA", "BC");
    // The signature covers the plaintext data, not the encrypted body, so the receiver must
    // decrypt first and hash the same bytes; getBytes uses the platform default charset, which is
    // UTF-8 on Android.
    signature.initSign(privateKey);           
    signature.update(data.getBytes());                                                                          
    final byte[] sign = signature.sign();

    final String messageHash = Base64.encodeToString(sign, Base64.NO_WRAP);
    
    SecretKey aesKey;
    // Types 1 and 4 generate a fresh 128-bit key per request, but only type 1 keeps it in
    // WalletSession. Types 2 and 3 reuse that stored key, so they encrypt with the key of the
    // latest topUp, and the login key is dropped after this call.
    if ((requestType.intValue() == 1) || (requestType.intValue() == 4)) { // Generating AES Key 
      KeyGenerator keyGen = KeyGenerator.getInstance("AES", "BC");
      keyGen.init(128);
      aesKey = keyGen.generateKey();
      if (requestType.intValue() == 1) {
        WalletSession.getInstance().setSecretKey(aesKey);
      }
    } else {
      aesKey = WalletSession.getInstance().getSecretKey();
    }
    
    // PKCS5 padding always adds 1 to 16 bytes, so 20 bytes of data become 32 bytes of ciphertext
    // and 44 Base64 characters; NO_WRAP keeps the result on one line inside the XML element.
    final Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
    aesCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getEncoded(), "AES/ECB/PKCS5Padding"));
    final String body = Base64.encodeToString(aesCipher.doFinal(data.getBytes()), Base64.NO_WRAP);
    
    // The raw AES key bytes are wrapped with the server-side public key, so the receiver needs the
    // matching private key to read the body.
    final Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
    rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
    final String encryptedSessionKey = Base64.encodeToString(rsaCipher.doFinal(aesKey.getEncoded()), Base64.NO_WRAP);
    
    
    // Values are joined without XML escaping; the hash, session key and body are Base64 text,
    // whose alphabet has no characters that need escaping in element content.
    final String payload;
      if(requestType.intValue() == 4){
        payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request>" +
                "<Header>" + mobileProcessingCodeTag + mobileTimeStampTag + mobileAuditReferenceTag + mobileMessageIdentifierTag + mobileCountryCodeTag + mobileEntryModeTag + mobileChannelTypeTag + mobileMerchantCategoryCodeTag + mobileChannelIdentifierTag + "<MessageHash>" + messageHash + "</MessageHash><SessionKey>" + encryptedSessionKey + "</SessionKey></Header><Body>" + body + "</Body></Request>";
      }else{
        payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request>" +
                "<Header>" + processingCodeTag + timeStampTag + auditReferenceTag + messageIdentifierTag + countryCodeTag + entryModeTag + channelTypeTag + merchantCategoryCodeTag + channelIdentifierTag + "<MessageHash>" + messageHash + "</MessageHash><SessionKey>" + encryptedSessionKey + "</SessionKey></Header><Body>" + body + "</Body></Request>";
        // Only non-login requests are logged here.
        Log.d(TAG, "reqXML=" + payload);
      }

    return payload;
  }
  
  /**
   * Same read loop as loadPrivateKey, but the bytes are decoded as an X.509 SubjectPublicKeyInfo
   * public key.
   */
  private final PublicKey loadPublicKey() throws IOException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    Log.i(TAG, "parsePublicKey");
    InputStream keyStream = null;
    ByteArrayOutputStream outputStream = null;
    try {
      keyStream = this.context.getResources().openRawResource(R.raw.ycs_pub);
      outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int length = 0;
      while( (length = keyStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, length);
      }
      outputStream.flush();
      final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(outputStream.toByteArray());
      KeyFactory factory = KeyFactory.getInstance("RSA", "BC");
      return factory.generatePublic(keySpec);
    } finally {
      if (keyStream != null) {
        try {
          keyStream.close();
        } catch (final IOException e) {
          Log.w(TAG, "Error closing InputStream @ parsePublicKey " + e);
          keyStream = null;
        }
      }
      
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (final IOException e) {
          Log.w(TAG, "Error closing OutputStream @ parsePublicKey " + e);
          outputStream = null;
        }
      }
    }
  }

  /**
   * Posts the request and returns the decrypted, signature-checked reply body, or an empty string
   * when the reply has no Body element. Header error fields are written to topUpData or
   * cardDetails before the body is touched, so they are recorded even if decryption or
   * verification then throws. Any status other than 200 throws IOException.
   */
  private final String sendRequest(final String body) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException, SAXException {
    HttpURLConnection connection = null;
    OutputStream os = null;
    DataOutputStream wr = null;
    InputStream is = null;
    String responseBody="";
    
    try {
      // The endpoint can be replaced through the narada.url system property; otherwise the
      // built-in default is used.
      URL url = new URL(System.getProperty("narada.url", "https://www.wallet-gateway.example/NaradaService/naradarouter"));
      connection = (HttpURLConnection) url.openConnection();
      // Each limit is 15 seconds; a timeout surfaces as a SocketTimeoutException, which is an
      // IOException.
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000); 
      connection.setRequestMethod("POST");
      connection.setUseCaches (false);
      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.connect();
      // Send request
      wr = new DataOutputStream (connection.getOutputStream());
      // writeBytes keeps only the low byte of each char, which loses nothing here because
      // URLEncoder output is ASCII; for example "<" becomes "%3C".
      wr.writeBytes("message=" + URLEncoder.encode(body, "UTF-8"));
      wr.flush();
      
      int status = connection.getResponseCode();
      Log.i(TAG, "status=" + connection.getResponseCode());
      os = new ByteArrayOutputStream();
      // Only a 200 reply is parsed; any other status goes to the throw at the end.
      if (status == HttpURLConnection.HTTP_OK) {
        is = connection.getInputStream();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(is);
        doc.getDocumentElement().normalize();
        String sessionKey="";
        String messageHash="";
        String errorCode = "";
        String errorDetails = "";       
        // Only direct children of the first Header element are read, and any element that is
        // missing leaves its value as the empty string.
        NodeList node = doc.getElementsByTagName("Header");
        if (node != null && node.getLength() > 0) {
          Node header = node.item(0);
          NodeList child = header.getChildNodes();
          if (child != null) {
            for (int i = 0, max = child.getLength(); i < max; i++) {
              Node ele = child.item(i);
              // Whitespace is stripped from the Base64 values and the error code so line breaks in
              // the reply do not break decoding or comparison; ErrorDetails is kept as sent.
              if ("SessionKey".equals(ele.getNodeName())) {
                sessionKey = ele.getTextContent().replaceAll("\\s+","");
              }
              if ("MessageHash".equals(ele.getNodeName())) {
                messageHash = ele.getTextContent().replaceAll("\\s+","");
              }
              if ("ErrorCode".equals(ele.getNodeName())) {
                errorCode = ele.getTextContent().replaceAll("\\s+", "");
              }
              if ("ErrorDetails".equals(ele.getNodeName())) {
                errorDetails = ele.getTextContent();
              }
            }
          }
        }
        
        // For login the code and details are stored as pin and token on cardDetails; otherwise
        // they go to topUpData, which the calling method must already have set.
        if(requestType.intValue() == 4) {
          this.cardDetails.setPin(errorCode);
          this.cardDetails.setToken(errorDetails);
        } else {
          this.topUpData.setErrorCode(errorCode);
          this.topUpData.setErrorDetails(errorDetails);
        }
        
        node = doc.getElementsByTagName("Body");
        if (node != null && node.getLength() > 0) {
          Node bodyNode = node.item(0);
          final String encodedResponse = bodyNode.getTextContent();
              
          // The reply carries its own session key: it is unwrapped with the client private key and
          // used to decrypt Body, independent of the AES key sent with the request.
          final Cipher rsaCipher = Cipher .getInstance("RSA/ECB/PKCS1Padding", "BC");
          
          rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
          final byte[] secretKeyFromYCS = rsaCipher.doFinal(Base64.decode(sessionKey, Base64.NO_WRAP));
            
          final Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "BC");
            
          aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secretKeyFromYCS, "AES/ECB/PKCS5Padding")); 
          
          final byte[] responseXMLBytes = aesCipher.doFinal(Base64.decode(encodedResponse, Base64.NO_WRAP));
          
          responseBody = new String(responseXMLBytes);
          // The login response carries card number and CVV, so it is not logged
          if (requestType.intValue() != 4) {
            Log.d(TAG, "responseBody=" + responseBody);
          }
          
          // The signature is checked over the decrypted plaintext with publicKey, mirroring how
          // requests are signed; a mismatch throws IOException, so the body is never returned or
          // parsed unverified.
          final byte[] hashFromYCS = Base64.decode(messageHash,Base64.NO_WRAP);
          
          final Signature verificationSignature = Signature.getInstance("SHA1withRSA", "BC");
          verificationSignature.initVerify(publicKey);
          verificationSignature.update(responseBody.getBytes());
          final boolean messageHashVerified = verificationSignature.verify(hashFromYCS);
                        
          Log.d(TAG, "messageHashVerified=" + messageHashVerified);
          if (!messageHashVerified) {
            throw new IOException("MesssageHash NOT verified!");
          }
        } else {
          // With no Body element there is nothing to decrypt or verify, and callers receive the
          // empty string.
          responseBody = "";
        }
      } else {
        throw new IOException("HTTP status " + status);
      }
    
    } finally {                 
      // Each resource is closed in its own try so one failure cannot skip the rest; disconnect
      // releases the connection last.
      if (is != null) {
        try {
          is.close();
          is = null;
        } catch (Exception e) {
          Log.w(TAG, "Exception closing InputStream @ invoke(). " + e);
        }
      }
      if (wr != null) {
        try {
          wr.close();
          wr = null;
        } catch (Exception e) {
          Log.w(TAG, "Exception closing OutputStream1 @ invoke(). " + e);
        }
      }
      if (os != null) {
        try {
          os.close();
          os = null;
        } catch (Exception e) {
          Log.w(TAG, "Exception closing OutputStream2 @ invoke(). " + e);
        }
      }
      if (connection != null) {
        try {
          connection.disconnect();
          connection = null;
        } catch (Exception e) {
          Log.w(TAG, "Exception closing connection @ invoke(). " + e);
        }
      }
    }
    return responseBody;
  }

  /**
   * Walks every event of the decrypted reply and copies the text of recognised elements into the
   * current target objects. Tag names match case-insensitively and regardless of nesting, and
   * unknown tags are ignored. Which object is written depends only on the tag name, so the first
   * group needs topUpData set and the last three need cardDetails set.
   */
  private final void parseResponse(final String responseBody) throws IOException, XmlPullParserException { 
    final XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
    final XmlPullParser parser = parserFactory.newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

    parser.setInput(new StringReader (responseBody));

    int eventType = parser.getEventType();

    while (eventType != XmlPullParser.END_DOCUMENT){
      String name = null;

      switch (eventType){
      case XmlPullParser.START_DOCUMENT:
        break;
      case XmlPullParser.START_TAG:
        name = parser.getName();
        if (name.equalsIgnoreCase("CardStatus")){
          topUpData.setCardStatus(readElementText(parser));
        }else if (name.equalsIgnoreCase("Balance")){
          topUpData.setCardBalance(readElementText(parser));
        }else if (name.equalsIgnoreCase("TopUpFee")){
          topUpData.setTopUpFee(readElementText(parser));
        }else if (name.equalsIgnoreCase("TotalAmount")){
          topUpData.setTotalAmt(readElementText(parser));
        }else if (name.equalsIgnoreCase("LastCardNumber")){
          topUpData.setLastCardNumber(readElementText(parser));
        }else if (name.equalsIgnoreCase("ACSUrl")) {
          topUpData.setCardNumber(readElementText(parser));
        }else if (name.equalsIgnoreCase("PayerAuthenticationReq")) {
          topUpData.setCardSerial(readElementText(parser));
        }else if (name.equalsIgnoreCase("TelemoneyTermUrl")) {
          topUpData.setCardProductCode(readElementText(parser));
        }else if (name.equalsIgnoreCase("MerchantData")) {
          topUpData.setCardCategory(readElementText(parser));
        }else if (name.equalsIgnoreCase("YCsStatusUrl")) {
          topUpData.setYcsStatusUrl(readElementText(parser));
        }else if (name.equalsIgnoreCase("Message")) {
          topUpData.setMessage(readElementText(parser));
        }else if (name.equalsIgnoreCase("Status")) {
          topUpData.setStatus(readElementText(parser));
        }else if (name.equalsIgnoreCase("CardNumber")){
          cardDetails.setPanFromYcs(readElementText(parser));
        }else if (name.equalsIgnoreCase("Cvv")){
          cardDetails.setCvc(readElementText(parser));
        }else if (name.equalsIgnoreCase("CardExpiryDate")){
          cardDetails.setExpiryFromYcs(readElementText(parser));
        }
        break;
      }
      // After readElementText has consumed a text event, this advance lands on the element's
      // closing tag.
      eventType = parser.next();
    }
  }

  /**
   * Asks for the status of an earlier top-up with request type 3, reusing the TopUpResult and AES
   * key that topUp left in WalletSession. It always parses the reply into that same object before
   * returning the plaintext.
   */
  public String queryTopUpStatus(final String txnRefNo) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException, SAXException, XmlPullParserException {
    final String reqBody = "<TxnRefNo>" + txnRefNo + "</TxnRefNo>";
    this.requestType = 3;
    
    topUpData = WalletSession.getInstance().getTopUpResult();
    
    final String requestXml = buildRequestXml("MOCTTP", txnRefNo, reqBody);
    final String responseBody = sendRequest(requestXml);
    
    parseResponse(responseBody);
        
    Log.i(TAG, "ppmcTopUp3=" + this.topUpData);
    
    return responseBody;
  }
  
  /**
   * Starts a top-up with request type 1: it builds a fresh TopUpResult holding the reference and
   * amount, and buildRequestXml creates and stores the AES key that later calls reuse.
   */
  public String topUp(final String uid, String topUpAmt, final String txnRefNo) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException, SAXException, XmlPullParserException {
    final String reqBody = "<UID>" + uid + "</UID><TopUpAmt>" + topUpAmt + "</TopUpAmt><TxnRefNo>" + txnRefNo + "</TxnRefNo>";
    this.txnRefNo=txnRefNo;
    this.requestType = 1;
    this.topUpData = new TopUpResult();
    this.topUpData.setTxRefNo(this.txnRefNo);
    this.topUpData.setTopUpAmt(topUpAmt);
    Log.i(TAG, "uid-"+uid +" | topUpAmtInDollars-"+topUpAmt+" | txRefNo-"+txnRefNo);
    final String requestXml = buildRequestXml("MOSTTP", txnRefNo, reqBody);
    final String responseBody = sendRequest(requestXml);
        
    Log.i(TAG, "ppmcTopUp=" + this.topUpData);
    
    // Body fields are parsed only when the header ErrorCode is NO_DATA, in any case; on any other
    // code the result keeps just the error fields.
    if (this.topUpData.getErrorCode().equalsIgnoreCase("NO_DATA")) {
      parseResponse(responseBody);
    }
    // The result is stored whether or not the server reported an error, so payByCard and
    // queryTopUpStatus see the same object.
    WalletSession.getInstance().setTopUpResult(this.topUpData);
    return responseBody;
  }
  
  public String payByCard(final String payType, final String transType, final String ccNum,
      final String ccCvv, final String ccExpiryMonth, final String ccExpiryYear,
      final String threeDs, final String currency, final String topUpAmount,
      final String txnRefNo, final String replacementFlag, final String storeFlag) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException, SAXException, XmlPullParserException {
    // The expiry is the year followed directly by the month, with no separator; all values are
    // inserted as given.
    final String reqBody = "<PayType>" + payType + "</PayType>" +
        "<TransType>" + transType + "</TransType>" +
        "<CreditCardNumber>" + ccNum + "</CreditCardNumber>" +
        "<CreditCardCVV>" + ccCvv + "</CreditCardCVV>" +
        "<CreditCardExpiryDate>" + ccExpiryYear + ccExpiryMonth + "</CreditCardExpiryDate>" +
        "<ThreeDS>" + threeDs + "</ThreeDS>" +
        "<Currency>" + currency + "</Currency>" +
        "<TotalAmount>" + topUpAmount  + "</TotalAmount>" +
        "<TxnRefNo>" + txnRefNo + "</TxnRefNo>" +
        "<ReplacementFlag>" + replacementFlag + "</ReplacementFlag>" +
        "<StoreFlag>" + storeFlag + "</StoreFlag>";
    this.requestType = 2;
    
    this.topUpData=WalletSession.getInstance().getTopUpResult();
    
    Log.i(TAG, "payType-" + payType);
    // The txnRefNo parameter goes into the body; the reference handed to buildRequestXml is the
    // one saved by the latest topUp.
    final String requestXml = buildRequestXml("MOGTTP", this.txnRefNo, reqBody);
    final String responseBody = sendRequest(requestXml);
        
    Log.i(TAG, "responseBody=" + responseBody);
    
    parseResponse(responseBody);
        
    Log.i(TAG, "ppmcTopUp2=" + this.topUpData);
    
    return responseBody;
  }

  /**
   * Logs in with request type 4, using the MOBILE header set and a one-off AES key. It fills the
   * LoginLockout from WalletSession with the header code and details and, when the body is parsed,
   * with card number, CVV and expiry.
   */
  public void loginAndFetchCardDetails(final String uid, final String pw) throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ParserConfigurationException, SAXException, XmlPullParserException {
    // htmlEncode escapes characters such as < and & so the password cannot break the XML; for
    // example a<b is sent as a&lt;b.
    final String reqBody = "<UID>" + uid + "</UID><Password>" + TextUtils.htmlEncode(pw) + "</Password>";
    this.requestType = 4;
    
    this.cardDetails=  WalletSession.getInstance().getCreditCardInfo();
    
    final String requestXml = buildRequestXml("M1OPUR", "", reqBody);
    final String responseBody = sendRequest(requestXml);
    
    // The parse is skipped only when the whole decrypted body equals NO_DATA, ignoring case.
    if(!responseBody.equalsIgnoreCase("NO_DATA"))
      parseResponse(responseBody);
  }
}
