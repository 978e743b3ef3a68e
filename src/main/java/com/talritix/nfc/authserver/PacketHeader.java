/*
 * Holds the raw header fields of a received frame as byte arrays sized to their wire widths; with
 * the two single-byte fields they total 48 bytes. Packet fills each array with its bytes reversed
 * from the little-endian wire order, so multi-byte values are stored most-significant-first. They
 * are read back with Packet.byteArraytoInt. Packet never fills headerFiller, so it stays all zero.
 */
package com.talritix.nfc.authserver;

public class PacketHeader {

    /// <summary>
    /// Length
    /// </summary>
    byte[] headerLength = new byte[2];  // 2 bytes

    /// <summary>
    /// Version
    /// </summary>
    byte[] headerVersion = new byte[2]; // 2 bytes

    /// <summary>
    /// Device type
    /// </summary>
    byte[] deviceType = new byte[2]; // 2 bytes

    /// <summary>
    /// Device number
    /// </summary>
    byte[] deviceNumber = new byte[4]; // 4 bytes

    // Packet header
    /// <summary>
    /// Packet type
    /// </summary>
    byte[] packetType = new byte[2]; // 2 bytes

    /// <summary>
    /// Packet code
    /// </summary>
    byte[] packetCode = new byte[4]; // 4 bytes

    /// <summary>
    /// Remaining packets waiting
    /// </summary>
    byte[] packetLeft = new byte[4]; // 4 bytes

    /// <summary>
    /// Compression
    /// </summary>
    byte packetCompression = 0x00; // 1 bytes

    /// <summary>
    /// Encryption
    /// </summary>
    byte packetEncryption = 0x00; // 1 bytes

    /// <summary>
    /// Information
    /// </summary>
    byte[] packetInformation = new byte[4]; // 4 bytes

    // Payload header
    /// <summary>
    /// Length
    /// </summary>
    byte[] payloadLength = new byte[4]; // 4 bytes

    /// <summary>
    /// Version of packet structure
    /// </summary>
    byte[] payloadVersion = new byte[2]; // 2 bytes

    /// <summary>
    /// Checksum
    /// </summary>
    byte[] payloadChecksum = new byte[2]; // 2 bytes

    // Filler up to the header checksum
    byte[] headerFiller = new byte[12]; // 12 bytes

    // Checksum
    byte[] headerChecksum = new byte[2]; // 2 bytes

}
