/*
 * Holds the data Packet reads after the header: the connection ID and data length from offsets
 * 48-55, plus the copied payload bytes.
 */
package com.talritix.nfc.authserver;

public class Payload {

    /// <summary>
    /// Payload data
    /// </summary>
    byte[] payloadData;

    int payloadDataLength = 0;

    /// <summary>
    /// connection ID
    /// </summary>
    byte[] connectionID = new byte[4]; // 4 bytes

    /// <summary>
    /// connection Data Length
    /// </summary>
    byte[] connectionDataLength = new byte[4]; // 4 bytes
}
