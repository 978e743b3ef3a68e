/*
 * Converts between the TLV scripts exchanged with the server and single APDUs. parseScript checks
 * that the script starts with tag 0xAA and that its short- or long-form length matches the array.
 * It then splits the body into 0x22-tagged command APDUs, each parsed by the private constructor
 * into header bytes, Lc and expected length. encodeResponses goes the other way: it builds a
 * 0xAB-tagged script with a two-byte response count under tag 0x80. It adds one 0x23 entry only
 * for each response whose isTruncated() is true, using TlvReader to size and encode lengths.
 */
package com.calnelio.tsm.agentlibrary.proxy;

import java.util.Vector;

class ApduCommand {
	
    /**
     * PRIVATE: constructor
     * @param command
     * @throws Exception
     */
	private ApduCommand(byte[] command) throws Exception {
      if (command == null) {
          throw new Exception("APDU command data null or invalid.");
      }
      // The four header bytes are read before the length check, so an array shorter than four
      // bytes throws ArrayIndexOutOfBoundsException rather than the length message.
      this.classByte = command[0];
      instrByte = command[1];
      p1 = command[2];
      p2 = command[3];
      // number of command bytes copied, without the expected length byte
      int copyLength;
      // Example cases: 5 bytes is header plus Le, so expectedLength = byte 4 and 4 bytes are
      // copied. With Lc 3, 8 bytes is header+Lc+data (expectedLength -1, all copied), and 9 bytes
      // adds a trailing Le (expectedLength = last byte, 8 copied).
      if (command.length < 5) {
          throw new Exception("APDU command length < 5. NOT SUPPORTED");
      } else if(command.length == 5){
          expectedLength = command[4] & 0xFF;
          copyLength = command.length - 1;
      }else{
          dataLength = command[4] & 0xFF;
          if(command.length < dataLength + 4 + 1){
              throw new Exception("APDU command length invalid (< lc + 1 + 4). classByte = "+classByte+" instrByte = "+instrByte+" p1 = "+p1+" p2 = "+p2+" lc = "+dataLength);
          }else if(command.length == dataLength + 1 + 4){
              expectedLength = -1;
              copyLength = command.length;
          }else if(command.length == dataLength + 1 + 4 + 1){
              expectedLength = command[command.length-1] & 0xFF;
              copyLength = command.length - 1;
          }else{
              throw new Exception("APDU command length invalid (> lc + 1 + 4 + 1). classByte = "+classByte+" instrByte = "+instrByte+" p1 = "+p1+" p2 = "+p2+" lc = "+dataLength);
          }
      }
      // the stored command always ends with an extra zero byte
      data = new byte[copyLength + 1];
      // In the Le-carrying cases the trailing zero comes from array initialisation, so the
      // original Le survives only in expectedLength.
      System.arraycopy(command,0,data,0,copyLength);
      if (expectedLength == -1) {
          data[data.length - 1] = 0;
      }
  }

    /**
     * Constructor
     */
	ApduCommand(){}
    private byte classByte;
    private byte instrByte;
    private byte p1;
    private byte p2;
    /**
     * Package-private; holds the copied command plus its trailing zero byte.
     */
    byte[] data = null;
    /**
     * -1 when the command carries no Le byte, otherwise 0 to 255.
     */
    private int expectedLength;
    /**
     * Lc byte of the command
     */
    private int dataLength;

     /**
     * Parse the script in order to get the Command APDUs.
     *
     * @param script
     * @return the command APDUs
     * @throws Exception if the script is not supported by the agent
     */
    public static Vector parseScript(byte[] script) throws Exception {

    	Vector result = new Vector();

        // C-APDU length
        int apduLength; // has no unsigned type in java, so tests needed if length > 0x7F (> 127)

        // Index of the tag in the script
        int index = 0;

        // The first tag should be 0xAA
        if ((script[index] & 0xFF) != 170) {
            // Only expanded scripts are accepted; an empty array fails earlier with
            // ArrayIndexOutOfBoundsException.
            throw new Exception("The script should be an expanded script and start with 0xAA. The first tag is actually "+(script[index] & 0xFF));
        }
        index++;
        
        //get the length of the script content (0xAA tag value)
        if ((script[index] & 0x80) != 0) {
            // Long form: the low 7 bits give how many length bytes follow. Example: AA 81 C8 gives
            // one length byte, 200, and index 3, so the script must be exactly 203 bytes.
            int lengthOfLength = (script[index] & 0x7F) & 0xFF;
            index++;

            int scriptTagLength = 0;
            for (int i = 0; i < lengthOfLength; i++) {
                // Big-endian: the last length byte gets shift 0, the one before it shift 8, and so
                // on.
                scriptTagLength += (script[index + (lengthOfLength - i - 1)] & 0xFF) << (8 * i);
            }
            index += lengthOfLength;

            if (script.length != scriptTagLength + index) {
                throw new Exception(
                	"Expanded script inconsistent: The TLV indicates a script length of " +
                	(index + scriptTagLength) +
                	" but the script length is actually "+
                	script.length);
            }
        } else {
            // lengthOfLength = 1
            int scriptTagLength = script[index] & 0x7F & 0xFF;
            // Short form: example AA 0A means a 10-byte body, so the whole array must be 12 bytes
            // (tag, length byte, body).
            index++;

            if (script.length != scriptTagLength + 2) {
                throw new Exception("The length of the expanded script is inconsistent. The TLV indicates " + (scriptTagLength + 2) + " but the script length is actually " + script.length);
            }
        }

        boolean lastCommandAPDU=false;
        // The loop needs at least one command; a header with an empty body makes script[index]
        // read past the end and throw ArrayIndexOutOfBoundsException.
        while (!lastCommandAPDU) {
            if (script[index] == 0x22) {
	            int lengthOfLength; //of the C-APDU length value of the tag
	            if ((script[index + 1] & 0x80) != 0) {
	                // lengthOfLength here also counts the 0x8n byte itself. For example, 22 81 C8
	                // gives 2, and 22 0A gives 1.
	                lengthOfLength = (script[index + 1] & 0x7F) + 1;
	            } else {
	                lengthOfLength = 1;
	            }
	            //get this length (C-APDU)
	            apduLength = parseLength(script, index,lengthOfLength);
	            // Skips the tag and all length bytes, so index lands on the first command byte.
	            index+=lengthOfLength + 1;

	            // Stops a declared length from reading past the array before the copy.
	            if (apduLength > script.length - index) {
	                throw new Exception("Expanded script inconsistent: C-APDU length " + apduLength + " exceeds the script at pos :" + index);
	            }

	            byte[] capduValue = new byte[apduLength];
	            System.arraycopy(script, index, capduValue,0,apduLength);
	           
	            // Any constructor exception, such as a bad Lc, propagates and discards the
	            // commands parsed so far.
	            result.addElement(new ApduCommand(capduValue));

	            index+=apduLength;

	            // The loop ends only when a command ends exactly at the array end; trailing bytes
	            // must start another 0x22 entry.
	            if (index == script.length) {
	                lastCommandAPDU = true;
	            }
            } else {
                throw new Exception("Expanded script inconsistent: C-APDU tag not found at pos :" + index);
            }
        }
        return result;
    }

    /**
     * Parse the length part.
     *
     * @param script
     * @param index index of the C-APDU tag
     * @param lengthOfLength
     * @return the C-APDU length
     * @throws Exception if length invalid (<5)
     */
    private static int parseLength(byte[] script, int index, int lengthOfLength) throws Exception {

    	int result = 0;

    	if (lengthOfLength == 1) {
    		// index points at the tag, so the single length byte is at index+1.
    		result = script[index+1] & 0xFF;
    	} else {
    		for (int i = 0; i < lengthOfLength - 1; i++) {
    			// Example: 22 82 01 2C has lengthOfLength 3. i=0 reads index+3 (0x2C), and i=1
    			// reads index+2 (0x01) shifted by 8, giving 300.
    			result = ((script[index + lengthOfLength - i] & 0xFF) << (8 * i)) + result;
    		}
    	}

    	//all APDU are at least 5 bytes
    	if (result < 5) {
    		// Five is the smallest array the constructor accepts (header plus one byte).
    		throw new Exception("Invalid APDU length (should be > 4) = " + result);
    	}
    	return result;
    }

    /**
     * Encode the vector of <code>ApduResponse</code> in an expanded script.
     *
     * @param responses
     * @return the encoded script
     * @throws Exception
     * @see <code>ApduResponse</code>
     */
    public static byte[] encodeResponses(Vector responses) throws Exception {
        int scriptLength = 0;
        int index = 0;
        ApduResponse apduResponse;
        byte[] output = null;
        if(responses == null){
            throw new Exception("No response APDU");
        }   
        //first pass to know the total byte number
        scriptLength =4; // (number of responses) + (expanded script tag and length)
        for(int i=0; i<responses.size(); i++){
            apduResponse = (ApduResponse) responses.elementAt(i);
            
            // Responses that are not truncated add no bytes here and are skipped in the write pass
            // as well.
            if(apduResponse.isTruncated()){
                scriptLength+=(TlvReader.sizeOfLength(apduResponse.dataLength) + apduResponse.dataLength + 1);
            }
        }
        // The +1 is the 0xAB tag. Example, if sizeOfLength returns 1 for both: one truncated
        // response with dataLength 10 gives 4+1+10+1 = 16, and an 18-byte output.
        output = new byte[scriptLength + TlvReader.sizeOfLength(scriptLength) + 1];

        //write the expanded script tag
        output[index++] = (byte)0xAB;

        //write the expanded script length
        byte[] scriptLengthBytes = TlvReader.encodeLength(scriptLength);
        System.arraycopy(scriptLengthBytes,0,output,index,scriptLengthBytes.length);
        index += scriptLengthBytes.length;

        //write the response number tag
        output[index++] =(byte)0x80;
        //write the length of the response number
        output[index++] = (byte)0x02;

        //write and sets the index to the first response
        index = TlvReader.writeShort(responses.size(),2,output, index);

        //second pass to write the responses
        for(int i=0; i<responses.size(); i++){
            apduResponse = (ApduResponse) responses.elementAt(i);
            // dataLength includes the two status bytes, so dataLength-2 bytes come from getData
            // and sw1 and sw2 follow. A shorter data array makes arraycopy throw.
            scriptLength=apduResponse.dataLength;

            if(apduResponse.isTruncated()){
            	byte[] responseData = apduResponse.getData();
                //write the response APDU tag
                output[index++] = (byte)0x23;
                //write the length of the response
                byte[] lengthBytes = TlvReader.encodeLength(scriptLength);
                System.arraycopy(lengthBytes,0,output,index,lengthBytes.length);
                index += lengthBytes.length;
                //write the response value
                System.arraycopy(responseData,0,output,index, scriptLength-2);
                index += scriptLength-2;

                output[index++] = apduResponse.sw1;
                output[index++] = apduResponse.sw2;
            }
        }
        return output;
    }

    /**
     * Gets the value of the expected length
     *
     * @return logical value
     */
    public int getExpectedLength() {
        return expectedLength;
    }

    /**
     * Gets the bytes of the APDU command.
     *
     * @return bytes of the command
     */
    public byte[] getData() {
        return data;
    }

}
