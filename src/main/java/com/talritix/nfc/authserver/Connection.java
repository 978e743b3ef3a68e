/*
 * Exchanges framed, checksummed packets with the authentication server over a TCP socket. open
 * connects and stores the socket streams, and every later send or receive depends on them, so open
 * must succeed first; close ends the session. On send, ConnectionDataSet writes a 48-byte
 * little-endian header in front of a payload the caller has already placed in the stream, then
 * ConnectionSend escapes the packet and wraps it in SOT/EOT. On receive, ConnectionDataGet
 * rebuilds frames across calls in shared receive fields, then unescapes and validates them. Error
 * code, status, state and per-slot timers live in fields that subclasses read and set.
 */
package com.talritix.nfc.authserver;

import android.util.Log;

import com.talritix.nfc.Formatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

import lombok.SneakyThrows;

/**
 * Socket connection to the authentication server. Packets are framed with 0x02 / 0x04
 * and escaped with 0x10.
 */
public class Connection extends Formatter
{

	/**
	 * open alone sets the socket and its streams. Before a successful open, ConnectionSend reports
	 * ERROR_SOCKET_SEND_FAILED and ConnectionDataGet throws on the null stream.
	 */
	protected Socket Connection;
	protected InputStream ConnectionInputStream;
	protected OutputStream ConnectionOutputStream;
	protected InetAddress ConnectionHost;
	protected Thread [] ThreadHandle;
	protected int ConnectionID;
	protected int ConnectionStatus;
	/**
	 * Holds the last error code set by the receive or send paths. Only the constructor or an
	 * explicit ConnectionErrorSet call resets it, so a stale value survives later successful
	 * calls.
	 */
	protected int ConnectionError;

	protected int ConnectionTransmitBufferLength;
	protected int ConnectionTransmitDataLength;
	protected int ConnectionReceiveBufferLength;
	protected int ConnectionReceiveDataLength;
	protected int State;
	/**
	 * Three parallel 8-slot arrays back the TimeSet/TimeGet countdowns, so a slot index must be 0
	 * to 7.
	 */
	protected int[] TimeDuration;
	protected int[] TimeCurrent;
	protected int[] TimeStart;
	public byte[] LOCAL_DEV_ADDRESS = {(byte)192,(byte)168,(byte)40,(byte)104};
	public byte[] DEV_ADDRESS = {(byte)119,(byte)75,(byte)196,(byte)139};
	public byte[] PRODUCTION_ADDRESS = {(byte)203, (byte)92,(byte)80,(byte)195};
	 boolean isDebug;
	boolean isProdMode;

	protected byte[] ConnectionTransmitBuffer = new byte[4000];
	protected int ConnectionTransmitBufferCounter1 = 0;
	protected int ConnectionTransmitBufferCounter2 = 0;

	protected byte[] ConnectionTransmitData = new byte[4000];
	protected int ConnectionTransmitDataCounter1 = 0;
	protected int ConnectionTransmitDataCounter2 = 0;

	/**
	 * Holds the raw, still-escaped frame being assembled across ConnectionDataGet calls, with
	 * ConnectionReceiveBufferCounter1 as its write position.
	 */
	protected byte[] ConnectionReceiveBuffer = new byte[4000];
	protected int ConnectionReceiveBufferCounter1 = 0;
	protected int ConnectionReceiveBufferCounter2 = 0;

	protected byte[] ConnectionReceiveData = new byte[4000];
	protected int ConnectionReceiveDataCounter1 = 0;
	protected int ConnectionReceiveDataCounter2 = 0;

	/**
	 * Becomes true at the first SOT. EOT bytes seen before any SOT are ignored.
	 */
	protected boolean ConnectionReceiveStart = false;
	protected boolean ConnectionReceiveEnd = false;
	 /**
	  * ConnectionSend escapes into dataToSend, and escaping can turn every byte into two. An
	  * n-byte packet therefore needs up to 2n+2 bytes here, so n must stay at or below 1999.
	  */
	 protected byte [] dataToSend;
	 protected byte [] data;
	 protected byte [] stream;

	public Connection(boolean isDebug, boolean isProdMode) {
		// Status and error start at 0, and no socket is opened here.
		this.ConnectionStatusSet(0);
		this.ConnectionErrorSet(0);
		TimeDuration = new int[8];
		TimeCurrent = new int[8];
		TimeStart = new int[8];
		this.isDebug = isDebug;
		this.isProdMode = isProdMode;

		dataToSend = new byte[4000];
		data = new byte[4000];
		stream = new byte[4000];
	}

	/**
	 * Polls without blocking: reads only what available() reports and feeds it through the frame
	 * assembler. Returns the decoded length of a frame whose type and code match the arguments, 0
	 * when nothing completed or matched, or -1 for an APDU write response whose value at offset 52
	 * is not positive. The decoded frame is left in ConnectionReceiveData. Partial frames persist
	 * in fields between calls, so callers can poll repeatedly until the result is nonzero.
	 */
	protected int ConnectionDataGet(int PacketType, int PacketCode)
	{
		int PacketReturn = 0;
		int Counter1 = 0;
		int Counter2 = 0;
		int Counter3 = 0;
		byte [] StreamDataGet = new byte[4000];
		byte [] StreamGet = new byte[4000];
		try
		{
			// Caps the read at the local buffer size, so a burst larger than 4000 bytes is
			// consumed over several calls.
			Counter1 = Math.min(ConnectionInputStream.available(), StreamGet.length);
			if (Counter1 > 0)
			{
				ConnectionInputStream.read(StreamGet, 0, Counter1);
				for (Counter3 = 0; Counter3 < Counter1; Counter3++)
				{
					// SOT restarts assembly at index 0. This discards any unfinished frame or
					// stray bytes collected before it.
					if (StreamGet[Counter3] == CONNECTION_SOT)
					{
						ConnectionReceiveStart = true;
						ConnectionReceiveBufferCounter1 = 0;
						ConnectionReceiveBuffer[ConnectionReceiveBufferCounter1++] = StreamGet[Counter3];
					}
					else if (StreamGet[Counter3] == CONNECTION_EOT)
					{
						if (ConnectionReceiveStart)
						{
							ConnectionReceiveBuffer[ConnectionReceiveBufferCounter1++] = StreamGet[Counter3];
							if (ConnectionReceiveBufferCounter1 == 4000) ConnectionReceiveBufferCounter1 = 0;
							// A complete raw frame needs at least 50 bytes: SOT, the 48-byte
							// header and EOT, counted before unescaping.
							if (ConnectionReceiveBufferCounter1 >= 50)
							{
								// Drops SOT and EOT, and unescaping starts at index 1, just after
								// the SOT. Example: a 60-byte raw frame gives 58 bytes to
								// unescape.
								ConnectionReceiveBufferLength = ConnectionReceiveBufferCounter1 - 2;
								ConnectionReceiveDataLength = ConnectionSubstitutionRemove(ReferenceGet(ConnectionReceiveBuffer, ConnectionReceiveBuffer.length, 1), ConnectionReceiveBufferLength, ConnectionReceiveData);
								if (ConnectionReceiveDataLength >= CONNECTION_HEADER_SIZE)
								{
									// Header checksum covers the first 46 bytes
									Counter2 = ConnectionChecksumCompute(ConnectionReceiveData, 46);
									StreamDataGet[0] = ConnectionReceiveData[46];
									StreamDataGet[1] = ConnectionReceiveData[47];
									if (Counter2 == (int)StreamToData(DATA_LITTLE_ENDIAN, 2, StreamDataGet))
									{
										// Type (offsets 10-11), code (12-15) and payload length
										// (26-29) are read only after the header checksum has
										// matched.
										StreamDataGet[0] = ConnectionReceiveData[10];
										StreamDataGet[1] = ConnectionReceiveData[11];
										int PacketReceiveType = (int)StreamToData(DATA_LITTLE_ENDIAN, 2, StreamDataGet);
										StreamDataGet[0] = ConnectionReceiveData[12];
										StreamDataGet[1] = ConnectionReceiveData[13];
										StreamDataGet[2] = ConnectionReceiveData[14];
										StreamDataGet[3] = ConnectionReceiveData[15];
										int PacketReceiveCode = (int)StreamToData(DATA_LITTLE_ENDIAN, 4, StreamDataGet);
										StreamDataGet[0] = ConnectionReceiveData[26];
										StreamDataGet[1] = ConnectionReceiveData[27];
										StreamDataGet[2] = ConnectionReceiveData[28];
										StreamDataGet[3] = ConnectionReceiveData[29];
										int PacketReceiveLength = (int)StreamToData(DATA_LITTLE_ENDIAN, 4, StreamDataGet);
										// The decoded size must equal the header plus the declared
										// payload. Example: a declared payload of 20 needs exactly
										// CONNECTION_HEADER_SIZE + 20 decoded bytes.
										if (ConnectionReceiveDataLength == PacketReceiveLength + CONNECTION_HEADER_SIZE)
										{
											// A frame with a zero-length payload passes no further
											// check and leaves the return at 0, even when its type
											// and code match.
											if (PacketReceiveLength > 0)
											{
												// The payload checksum covers only the bytes after
												// the header and is compared with the value stored
												// at offsets 32-33.
												Counter2 = ConnectionChecksumCompute(ReferenceGet(ConnectionReceiveData, ConnectionReceiveData.length, CONNECTION_HEADER_SIZE), PacketReceiveLength);
												StreamDataGet[0] = ConnectionReceiveData[32];
												StreamDataGet[1] = ConnectionReceiveData[33];
												if (Counter2 == (int)StreamToData(DATA_LITTLE_ENDIAN, 2, StreamDataGet))
												{
													// A valid frame of another type or code is consumed
													// without setting an error.
													if ((PacketType == PacketReceiveType) && (PacketCode == PacketReceiveCode))
													{
														StreamDataGet[0] = ConnectionReceiveData[52];
														StreamDataGet[1] = ConnectionReceiveData[53];
														StreamDataGet[2] = ConnectionReceiveData[54];
														StreamDataGet[3] = ConnectionReceiveData[55];
														// For the two APDU write responses, the
														// little-endian value at offsets 52-55 (the field
														// Packet reads as connectionDataLength) must be
														// positive; otherwise the method returns -1.
														if ((PacketType == PKT_TYPE_APDU) && ((PacketCode == PKT_CODE_APDU_CARD_WRITE1_RESPONSE1) || (PacketCode == PKT_CODE_APDU_CARD_WRITE1_RESPONSE2)))
														{
															if ((int)StreamToData(DATA_LITTLE_ENDIAN, 4, StreamDataGet) > 0)
															{
																PacketReturn = ConnectionReceiveDataLength;
															}
															else
															{
																PacketReturn = -1;
															}
														}
														else
														{
															PacketReturn = ConnectionReceiveDataLength;
														}
													}
												}
												else
												{
													ConnectionErrorSet(ERROR_SOCKET_CHECKSUM_FAILED);
													Log.e("Connection", "ERROR_SOCKET_CHECKSUM_FAILED");
												}
											}
										}
										else
										{
											ConnectionErrorSet(ERROR_SOCKET_LENGTH_FAILED);
											Log.e("Connection", "ERROR_SOCKET_LENGTH_FAILED");
										}
									}
									else
									{
										ConnectionErrorSet(ERROR_SOCKET_CHECKSUM_FAILED);
										Log.e("Connection", "ERROR_SOCKET_CHECKSUM_FAILED");
									}
								}
								else
								{
									ConnectionErrorSet(ERROR_SOCKET_LENGTH_FAILED);
									Log.e("Connection", "ERROR_SOCKET_CHECKSUM_FAILED");
								}
							}
							else
							{
								ConnectionErrorSet(ERROR_SOCKET_LENGTH_FAILED);
								Log.e("Connection", "ERROR_SOCKET_LENGTH_FAILED");
							}
						}
					}
					else
					{
						// Bytes between SOT and EOT, escape pairs included, are stored raw here
						// and unescaped only once EOT arrives.
						ConnectionReceiveBuffer[ConnectionReceiveBufferCounter1++] = StreamGet[Counter3];
						if (ConnectionReceiveBufferCounter1 == 4000) ConnectionReceiveBufferCounter1 = 0;
					}
				}
			}
		}
		catch(IOException e)
		{
			// An IOException from available or read records the error and returns 0, and any
			// partial frame is kept.
			ConnectionErrorSet(ERROR_SOCKET_RECEIVE_FAILED);
			Log.e("Connection", "ERROR_SOCKET_RECEIVE_FAILED");
		}
		return PacketReturn;
	}

	/**
	 * Fills the first 48 bytes of Stream with the header for a packet of PacketLength total bytes.
	 * The caller must already have written the payload starting at CONNECTION_HEADER_SIZE. The
	 * method then escapes and sends the whole packet, returning ConnectionSend's result. Each
	 * field passes little-endian through the 4-byte StreamData scratch, and PacketReturn doubles
	 * as the write offset.
	 */
	protected int ConnectionDataSet(int PacketType, int PacketCode, int PacketLeft, int PacketLength, byte [] Stream)
	{
		int PacketReturn = 0;
		byte[] StreamData = new byte[4];
		int StreamCounter1 = 0;
		// header length
		DataToStream(DATA_LITTLE_ENDIAN, 2, 46, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 2; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// header version
		DataToStream(DATA_LITTLE_ENDIAN, 2, 0, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 2; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		Log.d("CONNECTION", "Acme Pay and code is: 9");
		// device type
		DataToStream(DATA_LITTLE_ENDIAN, 2, 9, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 2; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// device number
		DataToStream(DATA_LITTLE_ENDIAN, 4, 0, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 4; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// Type goes at offsets 10-11, code at 12-15 and the remaining count at 16-19, the same
		// positions ConnectionDataGet reads on receive.
		DataToStream(DATA_LITTLE_ENDIAN, 2, PacketType, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 2; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		DataToStream(DATA_LITTLE_ENDIAN, 4, PacketCode, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 4; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		DataToStream(DATA_LITTLE_ENDIAN, 4, PacketLeft, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 4; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// compression
		DataToStream(DATA_LITTLE_ENDIAN, 1, 0, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 1; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// encryption
		DataToStream(DATA_LITTLE_ENDIAN, 1, 0, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 1; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// information
		DataToStream(DATA_LITTLE_ENDIAN, 4, 0, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 4; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// payload length
		DataToStream(DATA_LITTLE_ENDIAN, 4, PacketLength - CONNECTION_HEADER_SIZE, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 4; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// payload version
		DataToStream(DATA_LITTLE_ENDIAN, 2, 0, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 2; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// payload checksum
		DataToStream(DATA_LITTLE_ENDIAN, 2, ((PacketLength - CONNECTION_HEADER_SIZE) > 0) ? ConnectionChecksumCompute(ReferenceGet(Stream, Stream.length, CONNECTION_HEADER_SIZE), PacketLength - CONNECTION_HEADER_SIZE) : 0, StreamData);
		for (StreamCounter1  = 0; StreamCounter1 < 2; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		// filler
		for (StreamCounter1  = 0; StreamCounter1 < 12; StreamCounter1++) Stream[PacketReturn++] = 0;
		// header checksum over the first 46 bytes
		DataToStream(DATA_LITTLE_ENDIAN, 2, ConnectionChecksumCompute(ReferenceGet(Stream, Stream.length, 0), PacketReturn), StreamData);
		// After the 12 filler bytes PacketReturn is 46, so this checksum lands at offsets 46-47
		// and the header ends at byte 48.
		for (StreamCounter1  = 0; StreamCounter1 < 2; StreamCounter1++) Stream[PacketReturn++] = StreamData[StreamCounter1];
		if(isDebug) {
			Log.d("AUTH_CONNECTION", "before: "+ bytesToHex(Stream, PacketLength));
		}
		// PacketLength counts header plus payload, the same total ConnectionDataGet checks on
		// receive. Example: a 10-byte payload needs PacketLength = CONNECTION_HEADER_SIZE + 10.
		return ConnectionSend(Stream, PacketLength);
	}

	protected int ConnectionErrorGet()
	{
		return ConnectionError;
	}

	protected void ConnectionErrorSet(int Error)
	{
		ConnectionError = Error;
	}

	protected int ConnectionIDGet()
	{
		return ConnectionID;
	}

	protected void ConnectionIDSet(int ID)
	{
		ConnectionID = ID;
	}

	/**
	 * Escapes and frames Stream into dataToSend, then writes it in a single call. Returns 0 on
	 * success, or ERROR_SOCKET_SEND_FAILED, which is also stored as the error. Any exception,
	 * including a null output stream, maps to that same code.
	 */
	protected int ConnectionSend(byte [] Stream, int StreamLength)
	{
		int PacketReturn = 0;
		int StreamCounter1 = ConnectionSubstitutionInsert(Stream, StreamLength, dataToSend);

		if(isDebug) {
			Log.d("AUTH_CONNECTION", "after: "+bytesToHex(Stream, StreamLength));
		}

		try
		{

			ConnectionOutputStream.write(dataToSend, 0, StreamCounter1);
		}
		catch(IOException e)
		{
			ConnectionErrorSet(ERROR_SOCKET_SEND_FAILED);
			if(isDebug) {
				Log.d("CONNECTION", "ERROR_SOCKET_SEND_FAILED 1 ");
			}
			PacketReturn = ERROR_SOCKET_SEND_FAILED;
		} catch (Exception e) {
			ConnectionErrorSet(ERROR_SOCKET_SEND_FAILED);
			if(isDebug) {
				Log.d("CONNECTION", "ERROR_SOCKET_SEND_FAILED 2 ");
			}
			PacketReturn = ERROR_SOCKET_SEND_FAILED;
		}
		if(isDebug) {
			Log.d("CONNECTION", "Send OK ");
		}
		return PacketReturn;
	}

	protected int ConnectionStatusGet()
	{
		return ConnectionStatus;
	}

	protected void ConnectionStatusSet(int Status)
	{
		ConnectionStatus = Status;
	}

	/**
	 * Writes SOT, then each input byte with SOT, EOT and DLE replaced by two-byte DLE escapes,
	 * then EOT. Returns the total number of bytes written. Example: input SOT, b, DLE, where b is
	 * a plain byte, yields SOT, DLE, DLE2, b, DLE, DLE, EOT and returns 7.
	 */
	protected int ConnectionSubstitutionInsert(byte [] Stream1, int Stream1Length, byte [] Stream2)
	{
		int Counter1 = 0;
		int Counter2 = 1;
		Stream2[0] = CONNECTION_SOT;
		for (Counter1 = 0; Counter1 < Stream1Length; Counter1++)
		{
			if (Stream1[Counter1] == CONNECTION_SOT)
			{
				Stream2[Counter2++] = CONNECTION_DLE;
				Stream2[Counter2++] = CONNECTION_DLE2;
			}
			else if (Stream1[Counter1] == CONNECTION_EOT)
			{
				Stream2[Counter2++] = CONNECTION_DLE;
				Stream2[Counter2++] = CONNECTION_DLE1;
			}
			else if (Stream1[Counter1] == CONNECTION_DLE)
			{
				Stream2[Counter2++] = CONNECTION_DLE;
				Stream2[Counter2++] = CONNECTION_DLE;
			}
			else
			{
				Stream2[Counter2++] = Stream1[Counter1];
			}
		}
		Stream2[Counter2++] = CONNECTION_EOT;
		return Counter2;
	}

	/**
	 * Reverses ConnectionSubstitutionInsert on a frame already stripped of SOT and EOT. Each DLE
	 * pair collapses to one byte and skips its second byte, so the output is never longer than the
	 * input. Example: the 5 inner bytes from the insert example decode back to 3. A DLE followed
	 * by any other byte is copied unchanged.
	 */
	protected int ConnectionSubstitutionRemove(byte [] Stream1, int Stream1Length, byte [] Stream2)
	{
		int Counter1 = 0;
		int Counter2 = 0;
		for (Counter1 = 0; Counter1 < Stream1Length; Counter1++)
		{
			if ((Stream1[Counter1] == CONNECTION_DLE) && (Stream1[Counter1 + 1] == CONNECTION_DLE2))
			{
				Stream2[Counter2++] = CONNECTION_SOT;
				Counter1++;
			}
			else if ((Stream1[Counter1] == CONNECTION_DLE) && (Stream1[Counter1 + 1] == CONNECTION_DLE1))
			{
				Stream2[Counter2++] = CONNECTION_EOT;
				Counter1++;
			}
			else if ((Stream1[Counter1] == CONNECTION_DLE) && (Stream1[Counter1 + 1] == CONNECTION_DLE))
			{
				Stream2[Counter2++] = CONNECTION_DLE;
				Counter1++;
			}
			else
			{
				Stream2[Counter2++] = Stream1[Counter1];
			}
		}
		return Counter2;
	}

	/**
	 * Returns a fixed size for each listed packet code, and 0 for any code not listed, so callers
	 * can treat 0 as unknown. The large fall-through group all share 256, so a new code must be
	 * placed in the right group.
	 */
	protected int PacketAPDUSize(int PacketCode)
	{
		int Return = 0;
		switch (PacketCode)
		{
			case 0:
			Return = 308;
			break;

			case 1:
			Return = 72;
			break;

			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 48:
			case 49:
			case 50:
			case 51:
			case 54:
			case 55:
			case 56:
			case 57:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 82:
			case 83:
			case 268435456:
			case 268435457:
			case 268435458:
			case 268435459:
			case 335544320:
			case 335544321:
			case 335544322:
			case 335544323:
			case 335544336:
			case 335544337:
			case 335544338:
			case 335544339:
			case 335544352:
			case 335544353:
			case 335544354:
			case 335544355:
			case 335544368:
			case 335544369:
			case 335544370:
			case 335544371:
			case 335544384:
			case 335544385:
			case 335544386:
			case 335544387:
			case 536870912:
			case 536870913:
			case 553648128:
			case 553648129:
			Return = 256;
			break;

			case 25:
			Return = 3000;
			break;

			case 52:
			Return = 600;
			break;

			case 53:
			Return = 3000;
			break;

			default:
			Return = 0;
			break;
		}
		return Return;
	}

	protected int StateGet()
	{
		return State;
	}

	protected void StateSet(int State)
	{
		this.State = State;
	}

	/**
	 * Returns the milliseconds left in countdown slot Index, clamped to 0 once expired, and
	 * records the current time in TimeCurrent. Example: after TimeSet(2, 5000), a call 1200 ms
	 * later returns 3800, and any call from 5000 ms on returns 0.
	 */
	protected int TimeGet(int Index)
	{
		int Duration = 0;
		Date Time = new Date();
		TimeCurrent[Index] = (int)Time.getTime();
		Duration = (TimeStart[Index] + TimeDuration[Index]) > TimeCurrent[Index] ? (TimeStart[Index] + TimeDuration[Index]) - TimeCurrent[Index] : 0;
		return Duration;
	}

	/**
	 * Starts countdown slot Index at Duration milliseconds from now. Calling it again restarts the
	 * slot.
	 */
	protected void TimeSet(int Index, int Duration)
	{
		Date Time = new Date();
		TimeStart[Index] = (int)Time.getTime();
		TimeDuration[Index] = Duration;
	}

	/**
	 * Closes the socket first, then its streams. Any failure, including a call before open when
	 * the socket is still null, is only printed, so close never throws.
	 */
	public void close() {
		try {

			Connection.close();
			ConnectionInputStream.close();
			ConnectionOutputStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SneakyThrows
	public void open(byte[] intitalData) {
		try {
			InetSocketAddress address;
			if(isProdMode) {
				// Host and port come from the auth.host and auth.port system properties, falling
				// back to a per-mode default host and to port 7777.
				address = new InetSocketAddress(System.getProperty("auth.host", "203.0.113.20"), Integer.getInteger("auth.port", 7777));
				Log.i("Connection", "Connecting to production server...");
			}
			else {
				address = new InetSocketAddress(System.getProperty("auth.host", "203.0.113.10"), Integer.getInteger("auth.port", 7777));
				Log.i("Connection", "Connecting to dev server");

			}

			Connection = new Socket();
			// Blocks for up to 20000 ms. A refused or timed-out connect throws and lands in the
			// catch below.
			Connection.connect(address, 20000);

			if(Connection.isConnected()) {
				ConnectionInputStream = Connection.getInputStream();
				ConnectionOutputStream = Connection.getOutputStream();
				Log.i("AsyncTask", "Socket created, streams assigned");
				Log.i("AsyncTask", "Waiting for inital data...");
			}

			// STATE_COMMAND is set only after connect has returned without throwing.
			StateSet(STATE_COMMAND);
		}  catch (Exception e) {
			// A failed open closes the partly opened socket before rethrowing, so the socket is
			// not left open.
			if (Connection != null) {
				try {
					Connection.close();
				} catch (IOException e2) {
					throw e2;
				}
			}
			throw e;
		}
	}
}
