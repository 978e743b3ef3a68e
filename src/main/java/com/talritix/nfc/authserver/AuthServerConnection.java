/*
 * Sends APDU-type requests over the inherited connection and waits for the matching response
 * packet. Each request method zeroes ConnectionTransmitData and writes a payload starting at
 * CONNECTION_HEADER_SIZE. The payload always begins with the 4-byte connection ID, and the method
 * passes the buffer to ConnectionDataSet with its own request code. After a successful send, timer
 * 0 gets EIGHT_SECOND and the state is set. Every method except APDUStatus then polls
 * ConnectionErrorGet and ConnectionDataGet until the response code arrives, and returns
 * ConnectionReceiveData. The fields stream, offset and size are shared scratch state, so calls on
 * one instance must not overlap.
 */
package com.talritix.nfc.authserver;

import android.util.Log;

import com.talritix.nfc.NFCMException;

public class AuthServerConnection extends Connection {

    /**
     * Tag used for the debug dumps written after each received response.
     */
    public static final String LOG_TAG = "AUTH";
    /**
     * Scratch area that DataToStream fills with one encoded value. The copy loops move only its
     * first size bytes into the transmit buffer, and the fields encoded here are all 4 bytes.
     */
    byte[] stream = new byte[4000];
    /**
     * Byte order passed to every DataToStream call. creditReceipt sets it back to
     * DATA_LITTLE_ENDIAN before encoding, while the other methods use whatever value it holds.
     */
    int order = DATA_LITTLE_ENDIAN;
    /**
     * Next write position in ConnectionTransmitData. Each request method resets it to
     * CONNECTION_HEADER_SIZE so the payload starts after the header bytes, and every copy loop
     * advances it by one per byte.
     */
    int offset = CONNECTION_HEADER_SIZE;
    /**
     * Length of the field being copied. It is reassigned before each field: 4 for encoded
     * integers, or the array length for raw byte fields.
     */
    int size;

    /**
     * Enables the Log.d dumps of received data; it is set from the same constructor argument that
     * is passed to the superclass.
     */
    boolean isDebug = false;

    public AuthServerConnection(boolean isDebug, boolean isLogging) {
        super(isDebug, isLogging);
        this.isDebug = isDebug;
    }

    /**
     * Sends a status request whose payload is only the 4-byte connection ID, then checks for the
     * reply once, with no sleep or loop. If the response is already present, the state moves to
     * the follow-on value. If not and timer 0 has reached 0, the state becomes STATE_ERROR.
     * Otherwise the method returns with the state left as the send step set it. Any connection
     * error throws.
     */
    public void APDUStatus() throws NFCMException {
        //set size
        size = 0x04;

        // clear transmit buffer
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);
        offset = CONNECTION_HEADER_SIZE;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_STATUS_REQUEST, 0x00, PacketAPDUSize(PKT_CODE_APDU_STATUS_REQUEST), ConnectionTransmitData);
        // Timer 1 gets FOUR_SECOND and timer 0 gets EIGHT_SECOND, but only timer 0 is ever read
        // back in this class.
        if (ret == 0) {
            // start timer
            TimeSet(1, FOUR_SECOND);
            TimeSet(0, EIGHT_SECOND);
            StateSet(1073743824);
        }

        // Error 0 means the connection reports no fault; any other value is handled as an unstable
        // network.
        switch (ConnectionErrorGet()) {
            case 0:
                if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_STATUS_RESPONSE)) {
                    StateSet(1073751824);
                } else {
                    // No response yet: only an expired timer 0 counts as failure, and in both
                    // branches the method returns without an exception.
                    if (0 == TimeGet(0)) {
                        StateSet(STATE_ERROR);
                        break;
                    }
                }
                break;
            default:
                StateSet(STATE_ERROR);
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
        }
    }

    /**
     * Sends a credit request with a 16-byte payload: the connection ID, the constant 8, the
     * constant 0x12000000 and amt, each written as 4 bytes in that order. The 8 equals the byte
     * count of the two fields that follow it. For amt = 500, the last field carries 0x000001F4 in
     * the byte order held by order. Returns ConnectionReceiveData itself, not a copy.
     */
    public byte[] credit(int amt) throws NFCMException, InterruptedException {
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);
        offset = CONNECTION_HEADER_SIZE;
        size = 0x04;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        DataToStream(order, size, 8L, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        DataToStream(order, size, 0x12000000, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        DataToStream(order, size, amt, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_COMMAND_CREDIT_REQUEST, 0x00, PacketAPDUSize(PKT_CODE_APDU_COMMAND_CREDIT_REQUEST), ConnectionTransmitData);
        // A failed send sets STATE_ERROR here but does not throw; the loop below then reacts to
        // whatever ConnectionErrorGet reports.
        if (ret == 0) {
            // start timer
            TimeSet(0, EIGHT_SECOND);

            StateSet(1073871824);
        } else {
            StateSet(STATE_ERROR);
        }

        // Polls every 200 ms. The loop ends only by returning the response or by throwing, either
        // on a connection error or once timer 0 reads 0.
        while (true) {
            Thread.sleep(200);
            int responseStatus = ConnectionErrorGet();
            if (responseStatus == 0) {
                if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_COMMAND_CREDIT_RESPONSE)) {
                    if (isDebug) {
                        // bytesToHex is passed a fixed 256 here, not a length taken from the
                        // response.
                        Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                    }
                    return ConnectionReceiveData;
                } else {
                    if (0 == TimeGet(0)) {
                        StateSet(STATE_ERROR);
                        throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
                    }
                }
            } else {
                StateSet(STATE_ERROR);
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }

    /**
     * Payload is the connection ID, receipt.length, the byte 12, then receipt. The length counts only receipt,
     * not the extra byte. receipt must not be null, and 57 + receipt.length bytes must fit in the transmit
     * buffer, or the copy throws ArrayIndexOutOfBoundsException.
     */
    public byte[] creditReceipt(byte[] receipt) throws NFCMException, InterruptedException {
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);
        // Forcing the order here makes the ID and length fields use it even if the field was
        // changed before this call.
        order = DATA_LITTLE_ENDIAN;
        offset = CONNECTION_HEADER_SIZE;
        size = 0x04;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        DataToStream(order, size, receipt.length, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        ConnectionTransmitData[offset++] = 12;

        // size now switches from 4 to receipt.length. An empty receipt still sends the ID, a
        // length of 0 and the byte 12; a 20-byte receipt gives a 29-byte payload.
        size = receipt.length;
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = receipt[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_CARD_WRITE1_REQUEST2, 0x00, PacketAPDUSize(PKT_CODE_APDU_CARD_WRITE1_REQUEST2), ConnectionTransmitData);
        // Unlike credit, a failed send throws at once, before any timer is started.
        if (ret != 0) {
            StateSet(STATE_ERROR);
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
        }

        // start timer
        TimeSet(0, EIGHT_SECOND);
        StateSet(1073871824);

        while (true) {
            Thread.sleep(200);
            // Error 0 with no response yet breaks out of the switch only, so the while loop sleeps
            // and checks again.
            switch (ConnectionErrorGet()) {
                case 0:

                    if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_CARD_WRITE1_RESPONSE2)) {
                        if (isDebug) {
                            Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                        }
                        return ConnectionReceiveData;

                    } else {
                        if (0 == TimeGet(0)) {
                            StateSet(STATE_ERROR);
                            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
                        }
                    }
                    break;

                default:
                    StateSet(STATE_ERROR);
                    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }

    /**
     * Requests card information with only the 4-byte connection ID as payload. It waits for the
     * card info response, checking every 400 ms instead of 200 ms, so fewer polls fall inside the
     * same timer 0 window. Returns ConnectionReceiveData itself.
     */
    public byte[] getCardDetails() throws NFCMException, InterruptedException {
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);

        offset = CONNECTION_HEADER_SIZE;
        size = 0x04;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_CARD_INFO_REQUEST, 0x00, PacketAPDUSize(PKT_CODE_APDU_CARD_INFO_REQUEST), ConnectionTransmitData);
        if (ret != 0) {
            StateSet(STATE_ERROR);
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
        }

        // start timer
        TimeSet(0, EIGHT_SECOND);

        StateSet(1073871824);

        while (true) {
            Thread.sleep(400);
            int responseStatus = ConnectionErrorGet();
            // Any nonzero error ends the wait with an exception; a missing response keeps looping
            // until timer 0 reads 0.
            if (responseStatus == 0) {
                if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_CARD_INFO_RESPONSE)) {
                    if (isDebug) {
                        Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                    }
                    return ConnectionReceiveData;

                } else {
                    if (0 == TimeGet(0)) {
                        StateSet(STATE_ERROR);
                        throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
                    }
                }
            } else {
                StateSet(STATE_ERROR);
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }

    /**
     * Asks for a challenge by sending the connection ID, the length 8 and the eight bytes of ram,
     * a 16-byte payload in all. The reply is the receive buffer returned as is.
     */
    public byte[] getChallenge() throws NFCMException, InterruptedException {
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);

        offset = CONNECTION_HEADER_SIZE;

        // ram is a fixed array of eight 1 bytes. Both its length and its contents are sent, so
        // resizing it changes the payload to 8 + ram.length bytes.
        byte[] ram = {1, 1, 1, 1, 1, 1, 1, 1,};

        size = 0x04;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        DataToStream(order, size, ram.length, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = ram.length;

        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = ram[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_GET_CHALLENGE_REQUEST, 0x00, PacketAPDUSize(PKT_CODE_APDU_GET_CHALLENGE_REQUEST), ConnectionTransmitData);
        if (ret != 0) {
            StateSet(STATE_ERROR);
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
        }

        // start timer
        TimeSet(0, EIGHT_SECOND);

        StateSet(1073871824);

        while (true) {
            Thread.sleep(200);
            switch (ConnectionErrorGet()) {
                case 0:
                    // The response code checked must match the one paired with the request code
                    // above; another code leaves the loop waiting until timer 0 runs out.
                    if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_GET_CHALLENGE_RESPONSE)) {
                        if (isDebug) {
                            Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                        }
                        return ConnectionReceiveData;

                    } else {
                        if (0 == TimeGet(0)) {
                            StateSet(STATE_ERROR);
                            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
                        }
                    }
                    break;

                default:
                    StateSet(STATE_ERROR);
                    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }

    /**
     * Sends an inquiry with the connection ID, the constant 8 and the first 8 bytes of data. data
     * must be non-null and hold at least 8 bytes, or the copy throws; bytes past the eighth are
     * ignored.
     */
    public byte[] getOutstandingAmt(byte[] data) throws NFCMException, InterruptedException {
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);

        offset = CONNECTION_HEADER_SIZE;

        size = 0x04;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        DataToStream(order, size, 8L, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        // The copy count is fixed at 8 so that it matches the length value written just before it.
        size = 8;
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = data[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_CARD_INQUIRY1_REQUEST1, 0x00, PacketAPDUSize(PKT_CODE_APDU_CARD_INQUIRY1_REQUEST1), ConnectionTransmitData);
        if (ret != 0) {
            StateSet(STATE_ERROR);
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
        }

        // start timer
        TimeSet(0, EIGHT_SECOND);

        StateSet(1073871824);

        while (true) {
            Thread.sleep(200);
            switch (ConnectionErrorGet()) {
                case 0:

                    if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_CARD_INQUIRY1_RESPONSE1)) {
                        if (isDebug) {
                            Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                        }
                        return ConnectionReceiveData;
                    } else {
                        if (0 == TimeGet(0)) {
                            StateSet(STATE_ERROR);
                            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
                        }
                    }
                    break;

                default:
                    StateSet(STATE_ERROR);
                    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }

    /**
     * Payload is the connection ID, challenge.length, then challenge. challenge must not be null, and 56 +
     * challenge.length bytes must fit in the transmit buffer.
     */
    public byte[] getSecureReadPurseCmd(byte[] challenge) throws NFCMException, InterruptedException {
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);

        offset = CONNECTION_HEADER_SIZE;

        size = 0x04;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        // The length field is taken from challenge.length, so the length sent always matches the
        // number of bytes copied after it.
        DataToStream(order, size, challenge.length, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        // An empty challenge sends only the connection ID and a zero length.
        size = challenge.length;

        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = challenge[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_SECURE_READ_PURSE_REQUEST, 0x00, PacketAPDUSize(PKT_CODE_APDU_SECURE_READ_PURSE_REQUEST), ConnectionTransmitData);
        if (ret != 0) {
            StateSet(STATE_ERROR);
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
        }

        // start timer
        TimeSet(0, EIGHT_SECOND);
        StateSet(1073871824);

        while (true) {
            Thread.sleep(200);
            // Same wait as the other requests: 200 ms sleeps, a return on the secure read purse
            // response, and an exception on an error or when timer 0 reaches 0.
            switch (ConnectionErrorGet()) {
                case 0:
                    if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_SECURE_READ_PURSE_RESPONSE)) {
                        if (isDebug) {
                            Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                        }
                        return ConnectionReceiveData;
                    } else {
                        if (0 == TimeGet(0)) {
                            StateSet(STATE_ERROR);
                            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
                        }
                    }
                    break;

                default:
                    StateSet(STATE_ERROR);
                    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }

    /**
     * Requests a terminal random value with only the connection ID as payload, then polls every
     * 200 ms for the response. When the response arrives, it sets the same follow-on state value
     * that APDUStatus uses.
     */
    public byte[] getTerminalRandom() throws NFCMException, InterruptedException {
        //set size
        size = 0x04;

        // clear transmit buffer
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);
        offset = CONNECTION_HEADER_SIZE;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_TERMINAL_RANDOM_REQUEST, 0x00, PacketAPDUSize(PKT_CODE_TERMINAL_RANDOM_REQUEST), ConnectionTransmitData);
        // As in APDUStatus, the timers and the waiting state are set only after a successful send.
        if (ret == 0) {
            // start timer
            TimeSet(1, FOUR_SECOND);
            TimeSet(0, EIGHT_SECOND);

            StateSet(1073743824);
        }

        while (true) {
            Thread.sleep(200);
            switch (ConnectionErrorGet()) {
                case 0:

                    if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_TERMINAL_RANDOM_RESPONSE)) {
                        StateSet(1073751824);
                        if (isDebug) {
                            Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                        }
                        return ConnectionReceiveData;
                    } else {
                        // On timeout this branch records ERROR_SOCKET_TIMEOUT and sets STATE_ERROR
                        // without throwing. The loop continues, and it throws from the default
                        // branch on a later pass if ConnectionErrorGet then returns that error.
                        if (0 == TimeGet(0)) {
                            ConnectionErrorSet(ERROR_SOCKET_TIMEOUT);
                            StateSet(STATE_ERROR);
                        }
                    }
                    break;

                default:
                    StateSet(STATE_ERROR);
                    throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }

    /**
     * Sends the connection ID, purse.length and the purse bytes as a transaction log request, then
     * waits for the transaction log response. purse must not be null, and a 16-byte purse gives a
     * 24-byte payload.
     */
    public byte[] sendPurseData(byte[] purse) throws NFCMException, InterruptedException {
        MemorySetValue(ConnectionTransmitData, ConnectionTransmitData.length, (byte) 0);

        offset = CONNECTION_HEADER_SIZE;

        size = 0x04;

        // Data To be Transmitted
        DataToStream(order, size, ConnectionIDGet(), stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = 0x04;

        DataToStream(order, size, purse.length, stream);
        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = stream[i];
        }

        size = purse.length;

        for (int i = 0; i < size; i++) {
            ConnectionTransmitData[offset++] = purse[i];
        }

        int ret = ConnectionDataSet(PKT_TYPE_APDU, PKT_CODE_APDU_TRANSACTION_LOG_REQUEST, 0x00, PacketAPDUSize(PKT_CODE_APDU_TRANSACTION_LOG_REQUEST), ConnectionTransmitData);

        // A failed send throws before the timer starts, so timer 0 is never left running for a
        // request that was not sent.
        if (ret != 0) {
            StateSet(STATE_ERROR);
            throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
        }

        // start timer
        TimeSet(0, EIGHT_SECOND);
        StateSet(1073871824);

        while (true) {
            Thread.sleep(200);
            int responseStatus = ConnectionErrorGet();
            // A zero error with no response and a nonzero timer falls through to the next 200 ms
            // sleep.
            if (responseStatus == 0) {
                if (0 < ConnectionDataGet(PKT_TYPE_APDU, PKT_CODE_APDU_TRANSACTION_LOG_RESPONSE)) {
                    if (isDebug) {
                        Log.d(LOG_TAG, "received:" + bytesToHex(ConnectionReceiveData, 256));
                    }
                    return ConnectionReceiveData;
                } else {
                    if (0 == TimeGet(0)) {
                        StateSet(STATE_ERROR);
                        throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
                    }
                }
            } else {
                StateSet(STATE_ERROR);
                throw new NFCMException(NFCMException.desc[NFCMException.ERROR_NETWORK_UNSTABLE], null, NFCMException.ERROR_NETWORK_UNSTABLE);
            }
        }
    }
}
