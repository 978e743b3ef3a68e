/*
 * Parses one decoded frame, laid out as ConnectionDataGet decodes it, into a PacketHeader and a
 * Payload. The constructor copies each header field from its fixed offset and reverses its byte
 * order. This stores the little-endian wire values most-significant-first, which byteArraytoInt
 * then reads as big-endian. Payload bytes are copied only when their declared length is positive
 * and fits in the array.
 */
package com.talritix.nfc.authserver;

public class Packet {

    PacketHeader packetHeader = null;
    Payload payload = null;
    int payloadLength = 0;

    public Packet(byte[] data, int off)
    {
        packetHeader = new PacketHeader();
        payload = new Payload();
        // Input with fewer than 56 bytes after off leaves both objects empty, so getPayloadData
        // returns null and getPayloadLen returns 0.
        if(data == null || (data.length-off) < 56)
        {
            return;
        }

        //Packet len
        packetHeader.headerLength[0] = data[0 + off + 1];
        packetHeader.headerLength[1] = data[0 + off + 0];

        //Packet version
        packetHeader.headerVersion[0] = data[2 + off + 1];
        packetHeader.headerVersion[1] = data[2 + off + 0];

        //Packet deviceType
        packetHeader.deviceType[0] = data[4 + off + 1];
        packetHeader.deviceType[1] = data[4 + off + 0];

        //Packet deviceNumber
        packetHeader.deviceNumber[0] = data[6 + off + 3];
        packetHeader.deviceNumber[1] = data[6 + off + 2];
        packetHeader.deviceNumber[2] = data[6 + off + 1];
        packetHeader.deviceNumber[3] = data[6 + off + 0];

        //Packet type
        packetHeader.packetType[0] = data[10 + off + 1];
        packetHeader.packetType[1] = data[10 + off + 0];

        //Packet code
        packetHeader.packetCode[0] = data[12 + off + 3];
        packetHeader.packetCode[1] = data[12 + off + 2];
        packetHeader.packetCode[2] = data[12 + off + 1];
        packetHeader.packetCode[3] = data[12 + off + 0];

        //Packet left
        packetHeader.packetLeft[0] = data[16 + off + 3];
        packetHeader.packetLeft[1] = data[16 + off + 2];
        packetHeader.packetLeft[2] = data[16 + off + 1];
        packetHeader.packetLeft[3] = data[16 + off + 0];

        //Packet Compression
        packetHeader.packetCompression = data[20 + off + 0];

        //Packet Encryption
        packetHeader.packetEncryption = data[21 + off + 0];

        //Packet Information
        packetHeader.packetInformation[0] = data[22 + off + 3];
        packetHeader.packetInformation[1] = data[22 + off + 2];
        packetHeader.packetInformation[2] = data[22 + off + 1];
        packetHeader.packetInformation[3] = data[22 + off + 0];

        //Payload Len
        packetHeader.payloadLength[0] = data[26 + off + 3];
        packetHeader.payloadLength[1] = data[26 + off + 2];
        packetHeader.payloadLength[2] = data[26 + off + 1];
        packetHeader.payloadLength[3] = data[26 + off + 0];


        //Payload Version
        packetHeader.payloadVersion[0] = data[30 + off + 1];
        packetHeader.payloadVersion[1] = data[30 + off + 0];


        //Payload Checksum
        packetHeader.payloadChecksum[0] = data[32 + off + 1];
        packetHeader.payloadChecksum[1] = data[32 + off + 0];

        //Header Checksum
        packetHeader.headerChecksum[0] = data[46 + off + 1];
        packetHeader.headerChecksum[1] = data[46 + off + 0];

        //ConnectionID
        payload.connectionID[0] = data[48 + off + 3];
        payload.connectionID[1] = data[48 + off + 2];
        payload.connectionID[2] = data[48 + off + 1];
        payload.connectionID[3] = data[48 + off + 0];

        //DataLength
        payload.connectionDataLength[0] = data[52 + off + 3];
        payload.connectionDataLength[1] = data[52 + off + 2];
        payload.connectionDataLength[2] = data[52 + off + 1];
        payload.connectionDataLength[3] = data[52 + off + 0];

        payload.payloadDataLength = byteArraytoInt(payload.connectionDataLength,0);

        // packetCode[3] holds the wire byte at offset 12, the lowest-order byte of the code. When
        // it equals 0x33, the payload starts one byte later, at 57 instead of 56.
        int payloadOffset = 56 + off + ((packetHeader.packetCode[3] == 0x33) ? 1 : 0);
        // Skips the copy when the length is zero, negative (top bit set) or would run past the end
        // of data. Example: with off 0, a length of 10 needs at least 66 bytes, or 67 in the
        // shifted case.
        if(payload.payloadDataLength > 0 && payload.payloadDataLength <= data.length - payloadOffset) {
            payload.payloadData = new byte[payload.payloadDataLength];

            for(int i = 0; i < payload.payloadDataLength; i ++) {
                if(packetHeader.packetCode[3] == 0x33)
                {
                    payload.payloadData[i] = data[56 + i + off+1];
                }else{
                    payload.payloadData[i] = data[56 + i + off];
                }
            }
        }
    }

    /**
     * Reads four bytes at off as a big-endian int, and & 0xFF prevents sign extension. Example:
     * 0x00, 0x00, 0x01, 0x2C gives 300.
     */
    public int byteArraytoInt(byte [] data, int off)
    {
        int i;
        int intValue = 0;

        for(i = 0; i < 4; i ++)
        {
            intValue += (data[i + off] & 0xFF) << ((3 - i)*8) ;
        }

        return intValue;
    }

    public byte[] getPayloadData()
    {
        return payload.payloadData;
    }

    /**
     * Returns the header's payload length from offsets 26-29, which can differ from
     * payloadDataLength read at offsets 52-55.
     */
    public int getPayloadLen()
    {
       return byteArraytoInt(packetHeader.payloadLength, 0);
    }
}
