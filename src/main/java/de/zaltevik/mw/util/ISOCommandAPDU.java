package de.zaltevik.mw.util;

import opencard.core.terminal.CommandAPDU;

/**
 * Command APDU that tracks Lc and Le and picks short or extended length encoding.
 */
public class ISOCommandAPDU extends CommandAPDU {
	protected int lc;
	protected int le;
	
	public static final int CASE_1 		= 0x02; // No data
	public static final int CASE_2S 	= 0x08; // Ne with short length field
	public static final int CASE_2E 	= 0x0C; // Ne with extended length field
	public static final int CASE_3S 	= 0x20; // Nc with short length field
	public static final int CASE_3E 	= 0x30; // Nc with extended length field
	public static final int CASE_4S 	= 0x80; // Nc and Ne with short length fields
	public static final int CASE_4E 	= 0xC0; // Nc and Ne with extended length fields
	public static final int CLASS 		= 0x00; // Offset of CLA (always 1 Byte)
	public static final int INSTRUCTION = 0x01; // Offset of INS (always 1 Byte)
	public static final int P1 			= 0x02; // Offset of P1 (always 1 Byte)
	public static final int P2 			= 0x03; // Offset of P2 (always 1 Byte)

	public ISOCommandAPDU(byte CLA, byte INS, byte P1, byte P2) {
		this(4, CLA, INS, P1, P2, null, -1);
	}

	public ISOCommandAPDU(int length, byte CLA, byte INS, byte P1, byte P2) {
		this(length, CLA, INS, P1, P2, null, -1);
	}

	public ISOCommandAPDU(byte CLA, byte INS, byte P1, byte P2, int Ne) {
		this(7, CLA, INS, P1, P2, null, Ne);
	}

	public ISOCommandAPDU(int length, byte CLA, byte INS, byte P1, byte P2, int Ne) {
		this(length, CLA, INS, P1, P2, null, Ne);
	}

	public ISOCommandAPDU(byte CLA, byte INS, byte P1, byte P2, byte[] Data) {
		// Buffer size allows header, data, up to 3 Lc bytes and 2 Le bytes; a null Data throws
		// here.
		this(Data.length + 5 + 4, CLA, INS, P1, P2, Data, -1);
	}

	public ISOCommandAPDU(int length, byte CLA, byte INS, byte P1, byte P2, byte[] Data) {
		this(length, CLA, INS, P1, P2, Data, -1);
	}

	public ISOCommandAPDU(byte CLA, byte INS, byte P1, byte P2, byte[] Data, int Ne) {
		this(Data.length + 5 + 4, CLA, INS, P1, P2, Data, Ne);
	}

	public ISOCommandAPDU(int length, byte CLA, byte INS, byte P1, byte P2, byte[] Data, int Ne) {
		super(length);
		byte[] Body;
		int BL;

		le = Ne;
		lc = Data == null ? 0 : Data.length;

		Body = encode(Data);
		BL = Body == null ? 0 : Body.length;

		apdu_buffer[0] = CLA; // Store header values
		apdu_buffer[1] = INS;
		apdu_buffer[2] = P1;
		apdu_buffer[3] = P2;

		if (Body != null)
			System.arraycopy(Body, 0, apdu_buffer, 4, BL); // transfer body

		apdu_length = 4 + BL;
	}

	public byte getCLA() {
		return apdu_buffer[CLASS];
	}

	public byte getINS() {
		return apdu_buffer[INSTRUCTION];
	}

	public byte getP1() {
		return apdu_buffer[P1];
	}

	public byte getP2() {
		return apdu_buffer[P2];
	}

	public int getLC() {
		return lc;
	}

	public int getLE() {
		return le;
	}

	public int getIsoCase() {
		// Short only when both lengths fit one byte; a single large value forces extended encoding
		// for both.
		boolean Short = lc < 256 && le < 256;

		// Le of -1 means no Le field; Lc of 0 means no data field.
		if (lc <= 0)
			if (le < 0)
				return CASE_1;
			else
				return Short ? CASE_2S : CASE_2E;
		else if (le < 0)
			return Short ? CASE_3S : CASE_3E;
		else
			return Short ? CASE_4S : CASE_4E;
	}

	public void append(byte[] data) throws IndexOutOfBoundsException {
		// Data cannot follow an Le byte already in the buffer, so appending is refused once Le is
		// set.
		if (le != -1)
			throw new IndexOutOfBoundsException("An le value exists in APDU buffer, therefore no append is possible");

		// The data so far and the new bytes are encoded again, so the Lc field in the buffer and
		// lc stay in step with them; a buffer too small throws before anything is written.
		byte[] all = new byte[lc + data.length];
		System.arraycopy(apdu_buffer, lc == 0 ? 4 : lc < 256 ? 5 : 7, all, 0, lc);
		System.arraycopy(data, 0, all, lc, data.length);
		byte[] body = encode(all);
		System.arraycopy(body, 0, apdu_buffer, 4, body.length);
		apdu_length = 4 + body.length;
		lc = all.length;
	}

	public void append(byte data) throws IndexOutOfBoundsException {
		append(new byte[] { data });
	}

	public String toString() {
		StringBuffer ret = new StringBuffer("APDU_Buffer = ");

		ret.append(makeHex(getBytes()));
		ret.append(" (hex) | lc = ");
		ret.append(lc);
		ret.append(" | le = ");
		ret.append(le);

		return ret.toString();
	}

	private byte[] encode(byte[] Data) {
		byte[] buffer;
		boolean Short;
		int ofs;
		int lc = Data == null ? 0 : Data.length;
		int bl = 0; // Length of body

		Short = lc < 256 && le < 256;

		bl += lc;

		if (lc > 0)
			bl = Short ? bl + 1 : bl + 3;

		// An extended Le takes two bytes after an extended Lc, else three starting with 00.
		if (le >= 0)
			bl = Short ? bl + 1 : lc > 0 ? bl + 2 : bl + 3;

		if (bl == 0)
			return null;

		buffer = new byte[bl];
		ofs = 0;

		if (lc > 0) {
			if (Short)
				buffer[ofs++] = (byte) (lc & 0xFF);
			else {
				// For 300 data bytes this writes 00 01 2C.
				buffer[ofs] = 0;
				buffer[ofs + 1] = (byte) ((lc >> 8) & 0xFF);
				buffer[ofs + 2] = (byte) (lc & 0xFF);
				ofs += 3;
			}

			System.arraycopy(Data, 0, buffer, ofs, lc);

			ofs += lc;
		}

		if (le >= 0) {
			if (Short)
				buffer[ofs++] = (byte) (le & 0xFF);
			else {
				if (lc == 0)
					buffer[ofs++] = 0;
				buffer[ofs] = (byte) ((le >> 8) & 0xFF);
				buffer[ofs + 1] = (byte) (le & 0xFF);
			}
		}

		return buffer;
	}

	private String makeHex(byte[] Buffer) {
		int buflen = Buffer.length;
		String blank = "";
		int i;
		StringBuffer Ret = new StringBuffer(buflen * 2);
		byte b;

		for (i = 0; i < buflen * 2; i++) {
			b = i % 2 == 1 ? (byte) (Buffer[i / 2] & 0x0F) : (byte) ((Buffer[i / 2] >> 4) & 0x0F);

			// Maps nibbles 0-9 to '0'-'9' and 10-15 to 'A'-'F' (0x37 + 10 is 'A').
			Ret.append(String.valueOf((char) (b < 10 ? b + 0x30 : b + 0x37)) + (i % 2 == 1 ? blank : ""));
		}

		return Ret.toString();
	}
}
