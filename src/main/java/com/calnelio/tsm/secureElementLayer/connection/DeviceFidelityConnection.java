/*
 * Connects the secure element protocol interface to a card reached through SDAPDUConnection,
 * sending APDUs and returning the raw responses. The constructor picks either a connection
 * supplied in the configuration or the shared instance. open then enables the ISO 7816 interface
 * at a chosen rate, exchangeData and getUniqueID send commands, and close disables the interface.
 * When logging is on, device failures are logged, and they are rethrown as an SEException carrying
 * the inner exception's text. The last command and response are kept as hex strings so callers can
 * inspect them after an exchange.
 */
package com.calnelio.tsm.secureElementLayer.connection;

import com.devicefidelity.lib.AsciiUtils;
import com.devicefidelity.lib.SDAPDUConnection;
import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.common.utils.debug.Logs;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;

import java.io.IOException;

public final class DeviceFidelityConnection implements SEConnection {
	
	private SDAPDUConnection  deviceConnection = null;
	/**
	 * True when the SDAPDUConnection came from the configuration. open and close then leave
	 * opening and closing the session to the caller and only switch the 7816 interface.
	 */
	private boolean           externalConnection = false;
	private SEConfiguration   configuration = null;
	private Logs              logger = null;
	/**
	 * Hex of the most recent command and of its response, without separators. The response is
	 * reset to empty before each exchange, so it stays empty when the exchange fails.
	 */
	private String            lastCommand = "";
    private String            lastResponse = "";
    
	/**
	 * constructor this class use SDAPDUConnection to communicate with the uicc
	 * @param config may carry an external SDAPDUConnection object, otherwise the shared instance is used
	 */
	public DeviceFidelityConnection(SEConfiguration config) {
		// Settings are read from this new SEConfiguration built from config, and getConfiguration
		// returns it.
		this.configuration = new SEConfiguration(config);
		this.logger = Logs.getInstance();
		// An external object is used only when its runtime class name contains SDAPDUConnection.
		// Any other object, or none, falls back to the shared getInstance connection.
		if ((config.getExternalConnectionObject() != null) 
				&& (config.getExternalConnectionObject().getClass().getName().indexOf("SDAPDUConnection") != -1)) {
			this.deviceConnection = (SDAPDUConnection) config.getExternalConnectionObject();
			this.externalConnection = true;
		} else {
			this.deviceConnection = SDAPDUConnection.getInstance();
			this.externalConnection = false;
		}
	}
	
	/**
	 * build hexadecimal string dotted by each byte
	 * @param response
	 * @return the dotted string (ex 6A.82.)
	 */
	private static String toDottedHexString( byte[] response )
	{
		String  responseString = "";
		
		// Each byte becomes two hex digits followed by a dot, so {0x6A, 0x82} gives "6A.82." with
		// a trailing dot. An empty array gives an empty string.
		for ( int i = 0; i < response.length; i++ )
		{
			responseString += HexaUtils.ByteToHexaStr(response[i]) + ".";
		}
		return responseString;
	}

	@Override
    public void close() throws SEException {
        try {
    		try {
				if (configuration.isLogUsed()) logger.appendln("--> selib <--","Close connection with the device fidelity uSD secure element.");
				if (deviceConnection != null) {
					// The interface is disabled for both kinds of connection, but the session is
					// closed only when this object obtained the connection itself.
					deviceConnection.disable7816Interface();
					if (!this.externalConnection) deviceConnection.closeSession();
	    		}
        	} catch (Exception e) {
        		if (configuration.isLogUsed()) logger.appendln("--> selib <--",e.toString());
        		throw new SEException(""+e);
        	}
        } finally {
        }
    }


	@Override
	public void disableContactless() {
	    // NOP
		logger = Logs.getInstance();
        if (configuration.isLogUsed()) logger.appendln("--> selib <--","Info - disableContactless not implemented");
	}
	

	@Override
	public void enableContactless() {
	    // NOP
		logger = Logs.getInstance();
        if (configuration.isLogUsed()) logger.appendln("--> selib <--","Info - enableContactless not implemented");
	}


	@Override
    public byte[] exchangeData(byte[] command) throws SEException {
        try {
        	// Recorded before the device call, so getLastCommand still shows the command when the
        	// exchange throws.
        	this.lastCommand = HexaUtils.ByteArrayToHexaStr(command, "");
        	this.lastResponse = "";
            byte[] response;

            if (configuration.isLogUsed()) logger.appendln("--> selib <--","==> "+this.lastCommand);
            try {
				// Any exception from the device, checked or not, is logged and rethrown as
				// SEException with its text.
				response = deviceConnection.exchangeData(command);
    			this.lastResponse = HexaUtils.ByteArrayToHexaStr(response, "");
                if (configuration.isLogUsed()) logger.appendln("--> selib <--","<== "+this.lastResponse);
                return response;
            } catch (Exception e) {
        		if (configuration.isLogUsed()) logger.appendln("--> selib <--","exchangeData exception = "+e);
                throw new SEException(""+e);
            }

            
        } finally {
        }
    }


	@Override
	public SEConfiguration getConfiguration() {
		return this.configuration;
	}


	@Override
	public String getLastCommand() {
		return this.lastCommand;
	}


	@Override
	public String getLastResponse() {
		return this.lastResponse;
	}


	@Override
	public String getUniqueID() throws SEException {
		String  result = null;
		try {
			try {
                String  commandHex = null;
                // ID types: 0 = test, 1 = CPLC, 2 = CIN, -1 = automatic (CIN)
                int     idType = configuration.getIDType();

                // -1 asks for automatic selection, which resolves to the CIN. Any value other than
                // test, CIN or CPLC is rejected here and then rewrapped by the outer catch.
                if (idType == -1) idType = SEConfiguration.SE_ID_TYPE_CIN;
                if ((idType != SEConfiguration.SE_ID_TYPE_TEST) && (idType != SEConfiguration.SE_ID_TYPE_CIN)  && (idType != SEConfiguration.SE_ID_TYPE_CPLC)) {
                	throw new SEException("Secure element ID type not supported");
                }

                if ((idType == SEConfiguration.SE_ID_TYPE_CIN) || (idType == SEConfiguration.SE_ID_TYPE_CPLC)) {
					byte[] response = null;
					if (idType == SEConfiguration.SE_ID_TYPE_CIN) {
						if (configuration.isLogUsed()) logger.appendln("--> selib <--", "Retrieve CIN" );
						commandHex = "80CA004500";
					} else {
						if (configuration.isLogUsed()) logger.appendln("--> selib <--", "Retrieve CPLC" );
						commandHex = "80CA9F7F00";
					}
					try {
						// An IOException here is logged and ends the call as an SEException with its text.
						response = deviceConnection.exchangeData( AsciiUtils.hexStringToByteArray(commandHex));
					} catch (IOException e) {
						if (configuration.isLogUsed()) logger.appendln("--> selib <--", "Exception : "+ e.toString() );
						throw new SEException(""+e);
					}

					if (response == null) {
						if (configuration.isLogUsed()) logger.appendln("--> selib <--", "Inconsistent APDU response. Response null." );
					}

					if (idType == SEConfiguration.SE_ID_TYPE_CIN) {
						// A two-byte 6A 88 reply is taken as "no CIN stored". In that case an
						// 18-byte response is built with header 45 10 and sixteen zero bytes, so
						// the CIN becomes 32 zero hex digits.
						if ( response.length == 2 && response[0] == 0x6A && response[1] == (byte) 0x88 )
						{
							if (configuration.isLogUsed()) logger.appendln("--> selib <--","The CIN is not present. The secure element needs to be personalized!!");
							if (configuration.isLogUsed()) logger.appendln("--> selib <--","Generation of a CIN with only 00");
							response = new byte[18];
							response[0] = 0x45;
							response[1] = 0x10;
						} else
							if (response.length < 5) {
								if (configuration.isLogUsed()) logger.appendln("--> selib <--","Inconsistent APDU response for the CIN. Length = "+response.length);
								throw new SEException("Inconsistent APDU response for the CIN. Length = "+response.length);
						}
					} else { // CPLC
						// A CPLC length other than 47 is only logged, and extraction below still
						// reads the bytes at offsets 13 to 22.
						if (response.length != 47) {
							if (configuration.isLogUsed()) logger.appendln("--> selib <--","Inconsistent APDU response for the CPLC. Length = "+response.length);
						}
					}

					if (idType == SEConfiguration.SE_ID_TYPE_CIN)
					{
						// The second byte gives the identifier length, and the identifier starts
						// at offset 2. With header 45 10 that is 16 bytes, hex-encoded to 32
						// characters.
						byte[] idBytes = new byte[response[1]];
						System.arraycopy(response, 2, idBytes, 0, idBytes.length);
						result = HexaUtils.ByteArrayToHexaStr(idBytes, "");
						if (configuration.isLogUsed()) logger.appendln("--> selib <--","- CIN - " + toDottedHexString(response) );
					}  else {
						// The CPLC identifier is the 10 bytes at offsets 13 through 22, giving a
						// 20-character hex string.
						byte[] idBytes = new byte[10];
						System.arraycopy(response, 13, idBytes, 0, idBytes.length);
						result = HexaUtils.ByteArrayToHexaStr(idBytes, "");
						if (configuration.isLogUsed()) logger.appendln("--> selib <--","- CPLC - " + toDottedHexString(response) );
					}
				}	else {
	                // The test type sends nothing to the card and returns a fixed identifier.
	                if (idType == SEConfiguration.SE_ID_TYPE_TEST) {
						if (configuration.isLogUsed()) logger.appendln("--> selib <--","Retrieve TEST SEID");
	        			result = "01020304050607080910";
	                }
				}

				if (configuration.isLogUsed()) logger.appendln("--> selib <--","UID: " + result );

			} catch(Exception e) {
				// Every failure, including the SEExceptions thrown above, is wrapped again, so the
				// caller sees the inner exception's text as the message.
				throw new SEException(""+e);
			}
		} finally {
		}
		return result;
	}

	@Override
	public String getVersions() throws SEException {
		String	msg = "";
    	try
    	{
    		logger = Logs.getInstance();
			if (configuration.isLogUsed()) logger.appendln("--> selib <--","Secure element connection implementation = DFuSD210Connection");
			// Without a device connection the result is an empty string. Otherwise the API and
			// firmware versions are joined by a newline, and the firmware version is read for the
			// configured address.
			if (deviceConnection != null) {
				String apiVersion = deviceConnection.getAPIVersion();
				msg = "API version = " + apiVersion + "\n";
				String fwVersion = deviceConnection.getFwVersion(this.configuration.getAddress());
				msg += "FW version = " + fwVersion;
			}
		} catch (Exception e) {
			throw new SEException(""+e);
		}
		return msg;
	}

	@Override
    public void open() throws SEException {
        try {
    		try {
                if (configuration.isLogUsed()) {
                	logger.appendln("--> selib <--","Open connection with the device fidelity uSD secure element (path = "+configuration.getAddress()+").");
                	if (externalConnection) logger.appendln("--> selib <--","External connection used.");
                }
                if (deviceConnection != null) {
                	// Only a connection this object obtained itself gets a session opened on the
                	// configured address. An external one is expected to be open already.
                	if (!externalConnection) deviceConnection.openSession(configuration.getAddress());
                	// map the configured baud rate to the interface rate index; 0 keeps the default rate
        			int baudRate = configuration.getBaudrate();
        			if (baudRate != 0) {
        				// The rate is mapped to an index by threshold: 115200 and above gives 5,
        				// 57600 gives 4, 38400 gives 3 and 19200 gives 2. Anything lower, such as
        				// 9600, gives 1, and 0 stays 0.
        				if (baudRate >= 115200) baudRate = 5;
        				else if (baudRate >= 57600) baudRate = 4;
        				else if (baudRate >= 38400) baudRate = 3;
        				else if (baudRate >= 19200) baudRate = 2;
        				else baudRate = 1;
        			}

        			String atr = "";
        			// Index 0 uses the interface's default enable call. The ATR returned by either
        			// call is turned into hex text only for logging.
        			if (baudRate != 0) {
        				atr = AsciiUtils.getAsciiHex(deviceConnection.enable7816Interface(baudRate));
                        if (configuration.isLogUsed()) logger.appendln("--> selib <--","Enable 7816 interface with baudrate "+baudRate);
        			} else {
        				atr = AsciiUtils.getAsciiHex(deviceConnection.enable7816Interface());
        				if (configuration.isLogUsed()) logger.appendln("--> selib <--","Enable 7816 interface");
        			}
                    if (configuration.isLogUsed()) logger.appendln("--> selib <--","ATR: "+atr);
                }
        	} catch (Exception e) {
        		if (configuration.isLogUsed()) logger.appendln("--> selib <--","EX: "+e.toString());
        		throw new SEException(""+e);
        	}
        } finally {
        }
    }
	
	@Override
	public void releaseService() {
	    // NOP
	}

    @Override
	public void requestService(SEServiceListener listener) {
    	// Reports readiness at once on the caller's thread, without waiting for any event.
    	listener.notifyServiceReady(true);
	}

	@Override
	public boolean setSimulationScript(String[] script) {
		// Ignores the script and returns false.
		return false;
	}
}
