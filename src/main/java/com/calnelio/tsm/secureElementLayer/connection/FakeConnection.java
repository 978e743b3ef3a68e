/*
 * Simulates a secure element without hardware, answering open, exchangeData, close and getUniqueID
 * according to the configured simulation mode. In the command-driven mode, each APDU's class byte
 * selects a response built from the command itself. In the script mode, each operation advances a
 * ResponseScript that decides whether it succeeds and supplies exchange responses, and the
 * operations are recorded in a history. Otherwise every exchange returns 90 00. The script mode
 * needs a script set through setSimulationScript before open is called, and every failure surfaces
 * as an SEException carrying the inner exception's text.
 */
package com.calnelio.tsm.secureElementLayer.connection;

import com.calnelio.tsm.common.utils.HexaUtils;
import com.calnelio.tsm.common.utils.debug.Logs;
import com.calnelio.tsm.secureElementLayer.protocol.ResponseScript;
import com.calnelio.tsm.secureElementLayer.protocol.SEConfiguration;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnection;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.secureElementLayer.protocol.SEServiceListener;

public final class FakeConnection implements SEConnection {
	
	//
	// Fake communication parameters
	// 
	private SEConfiguration   configuration = null;
	private Logs              logger = null;
	private String            lastCommand = "";
    private String            lastResponse = "";
    
    /**
     * In script mode, a space-separated record of OPEN, the hex of each command, and CLOSE, in
     * call order. It is cleared whenever a new script is set.
     */
    private String            commandHistory = "";
    private ResponseScript    simulationScript = null;

    /**
     * constructor of a fake secure element connection
     * @param config the configuration
     */
	public FakeConnection(SEConfiguration config) {
		this.configuration = new SEConfiguration(config);
		this.logger = Logs.getInstance();
	}
	
    @Override
    public void close() throws SEException  {
		try {
            if (configuration.isLogUsed()) logger.appendln("--> selib <--","Close connection with the fake secure element.");
            // simulation mode 3: scripted scenario
			if (configuration.getSimulationMode() == SEConfiguration.SIMULATION_MODE_RESP_SCRIPT) {
				// The history is extended before the script advances, so a close that fails still
				// shows in getLastCommand.
				if (commandHistory.length() == 0) commandHistory = "CLOSE";
				else commandHistory += " CLOSE";
				
				// The step reached after advance must report expectClose; otherwise an exception
				// is raised and wrapped as SEException.
				simulationScript.advance();
	    		if (!simulationScript.expectClose()) throw new Exception("Simulation command: Close failure");
			}
        } catch (Exception e) {
            throw new SEException(""+e);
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

	/**
	 * For values 0 to 255 this yields the byte with the same low eight bits, e.g. 144 (0x90)
	 * becomes -112.
	 */
	private static byte toSignedByte(int value) {
		if (value < 127) return (byte)value;
		return (byte)(value - 256);
	}

	/**
	 * maxLength 0 stands for 256, and expectedLength -1 means no Le, giving no data. Le 0 or at
	 * least the maximum gives the maximum; otherwise Le is used. Examples: (3, 0) gives 3, (4, 8)
	 * gives 4, (0, 5) gives 5 and (3, -1) gives 0.
	 */
	private static int resolveResponseLength(int maxLength, int expectedLength) {
		int outputLength = 0;
		if (maxLength == 0) maxLength = 256;
		if (expectedLength == -1) outputLength = 0;
		else if ((expectedLength == 0) || (expectedLength >= maxLength)) outputLength = maxLength;
		else outputLength = expectedLength;
		return outputLength;
	}

	/**
	 * Counts up from 1 and wraps from 255 to 0, so length 3 gives 01 02 03 and the 256th byte is
	 * 00.
	 */
	private byte[] fillPattern(int length) {
		byte[] output = new byte[length];
		int value = 1;
		for (int i=0; i<output.length; i++) {
			output[i] = toSignedByte(value++);
			if (value >= 256) value = 0;
		}
		return output;
	}

	@Override
    public byte[] exchangeData(byte[] command) throws SEException  {
        byte[] fakeResponse = null;
    	this.lastCommand = HexaUtils.ByteArrayToHexaStr(command, "");
    	this.lastResponse = "";
        if (configuration.isLogUsed()) logger.appendln("--> selib <--","==> "+this.lastCommand);
        try
        {
            // simulation mode 2: fake responses driven by the command class byte
			if (configuration.getSimulationMode() == SEConfiguration.SIMULATION_MODE_RESP_IN_CMD) {
				// cla 0x91: echo the command data, status word = P1 P2
				// cla 0x92: counting pattern whose maximum length is given by INS, status word = P1 P2
				// cla 0x93: status word = P1 P2 only
				// cla 0x94: exception
				// other classes: 90 00
				int cla = command[0]&0xFF;
				// Masking with 0xFF turns the signed header bytes into 0 to 255 before they are
				// compared and used as lengths.
				int ins = command[1]&0xFF;
				int p1 = command[2]&0xFF;
				int p2 = command[3]&0xFF;
				int lc = 0, le = 256;
				switch (cla)
				{
					case 0x91:
						// Class 0x91 needs a data field, so commands of five bytes or fewer are
						// rejected.
						if (command.length <= 5) throw new Exception("Fake secure element exception in exchange APDU (cla = 0x91 not compatible with APDU case 1 or 2)");
						lc = command[4]&0xFF;
						// Le exists only when a byte follows the Lc data, and Lc caps the echo.
						// Example: 91 00 90 00 03 AA BB CC 00 returns AA BB CC 90 00; without the
						// trailing 00 it returns only 90 00.
						if (command.length > lc+5) le = command[command.length-1]&0xFF;
						else le = -1;
						le = resolveResponseLength(lc, le);
						fakeResponse = new byte[le+2];
						if (le > 0) System.arraycopy(command, 5, fakeResponse, 0, le);
						// P1 and P2 become the status word at the end of the response.
						fakeResponse[fakeResponse.length-2] = toSignedByte(p1);
						fakeResponse[fakeResponse.length-1] = toSignedByte(p2);
						break;
					case 0x92:
						// A 4-byte command has no Le and a 5-byte command carries Le in byte 4.
						// Otherwise byte 4 is Lc and Le is the trailing byte, if any. INS caps the
						// length, with 0 meaning 256. Example: 92 04 61 10 08 returns 01 02 03 04 61 10.
						if (command.length == 4) le = -1;
						else if (command.length == 5) le = command[4]&0xFF;
						else {
							lc = command[4]&0xFF;
							if (command.length > lc+5) le = command[command.length-1]&0xFF;
							else le = -1;
						}
						le = resolveResponseLength(ins, le);
						fakeResponse = new byte[le+2];
						byte[] pattern = fillPattern(le);
						if (le > 0) System.arraycopy(pattern, 0, fakeResponse, 0, le);
						fakeResponse[fakeResponse.length-2] = toSignedByte(p1);
						fakeResponse[fakeResponse.length-1] = toSignedByte(p2);
						break;
					case 0x93:
						fakeResponse = new byte[2];
						fakeResponse[fakeResponse.length-2] = toSignedByte(p1);
						fakeResponse[fakeResponse.length-1] = toSignedByte(p2);
						break;
					case 0x94:
						throw new Exception("Fake secure element exception in exchange APDU (cla = 0x94)");
					default:
						// Classes not listed above always answer with a bare 90 00.
						fakeResponse = new byte[] {(byte)0x90, (byte)0x00};
						break;
				}
			} else if (configuration.getSimulationMode() == SEConfiguration.SIMULATION_MODE_RESP_SCRIPT) {
				// The command joins the history before the script advances, so a failed exchange
				// still appears there.
				if (commandHistory.length() == 0) commandHistory = lastCommand;
				else commandHistory += " "+lastCommand;

				simulationScript.advance();
	    		// The response hex comes from the script step. A failed step ends in an exception
	    		// that is wrapped as SEException.
	    		if (simulationScript.exchangeSucceeded()) fakeResponse = HexaUtils.HexaStrToByteArray(simulationScript.readExchange());
	    		else throw new Exception("Simulation command: Exchange APDU failure");
			} else { // static response
				fakeResponse = new byte[] {(byte)0x90, (byte)0x00};
			}

			this.lastResponse = HexaUtils.ByteArrayToHexaStr(fakeResponse, "");
            if (configuration.isLogUsed()) logger.appendln("--> selib <--","<== "+this.lastResponse);            
            return fakeResponse;
        } catch(Exception e) {
    		throw new SEException(""+e);
        }
    }


	@Override
	public SEConfiguration getConfiguration() {
		return this.configuration;
	}


	@Override
	public String getLastCommand() {
		// In script mode the whole history is returned instead of the last command alone.
		if (configuration.getSimulationMode() == SEConfiguration.SIMULATION_MODE_RESP_SCRIPT) return commandHistory;
		return this.lastCommand;
	}


	@Override
	public String getLastResponse() {
		return this.lastResponse;
	}


	@Override
	public String getUniqueID() throws SEException  {
        try
        {
        	String uid = "";
        	// ID type 2 = CIN, otherwise CPLC
			if (configuration.getSimulationMode() == SEConfiguration.SIMULATION_MODE_RESP_IN_CMD) {
	            if  (configuration.getIDType() == SEConfiguration.SE_ID_TYPE_CIN) {
	                if (configuration.isLogUsed()) logger.appendln("--> selib <--","SEID type = CIN");
	                uid = "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF";
	            } else {
	                if (configuration.isLogUsed()) logger.appendln("--> selib <--","SEID type = CPLC");
	                uid = "A0A1A2A3A4A5A6A7A8A9";
	            }
			} else {
	            if  (configuration.getIDType() == SEConfiguration.SE_ID_TYPE_CIN) {
	                if (configuration.isLogUsed()) logger.appendln("--> selib <--","SEID type = CIN");
	                uid = "000102030405060708090A0B0C0D0E0F";
	            } else {
	                if (configuration.isLogUsed()) logger.appendln("--> selib <--","SEID type = CPLC");
	                uid = "00010203040506070809";
	            }
			}
            return uid;
        } catch (Exception e) {
            throw new SEException(""+e);
        }
    }

	@Override
	public String getVersions() throws SEException {
        try
        {
    		logger = Logs.getInstance();
            if (configuration.isLogUsed()) logger.appendln("--> selib <--","Secure element connection implementation = FakeSEConnection");
			return "Fake secure element 1.0";
		} catch (Exception e) {
			throw new SEException(""+e);
		}
	}

	@Override
    public void open() throws SEException  {
        try
        {
        	logger = Logs.getInstance();
            if (configuration.isLogUsed()) logger.appendln("--> selib <--","Open connection with the fake secure element (path = "+configuration.getAddress()+").");
			// Script mode records OPEN and requires the next script step to accept an open.
			if (configuration.getSimulationMode() == SEConfiguration.SIMULATION_MODE_RESP_SCRIPT) {
				if (commandHistory.length() == 0) commandHistory = "OPEN";
				else commandHistory += " OPEN";
				
				simulationScript.advance();
	    		if (!simulationScript.expectOpen()) throw new Exception("Simulation command: Open failure");
			}
        } catch (Exception e) {
            throw new SEException(""+e);
        }
    }
	
	@Override
	public void releaseService() {
	    // NOP
	}

    @Override
	public void requestService(SEServiceListener listener) {
    	// Reports readiness immediately, as the real connection does.
    	listener.notifyServiceReady(true);
	}

	@Override
	public boolean setSimulationScript(String[] script) {
		// null drops the script but keeps the history, while a new script restarts the history.
		// false is returned in either case.
		if (script == null) {
			simulationScript = null;
		} else {
			simulationScript = new ResponseScript(script);
			commandHistory = "";
		}
		return false;
	}
}
