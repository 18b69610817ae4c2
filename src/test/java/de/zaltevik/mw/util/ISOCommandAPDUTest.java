/*
 * Checks how ISOCommandAPDU encodes the four ISO 7816 cases, switching from short to extended
 * length, and how append grows the data field. Each expectation compares the hex of getBytes
 * together with the case getIsoCase reports.
 */
package de.zaltevik.mw.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import opencard.core.util.HexString;

import org.junit.jupiter.api.Test;

class ISOCommandAPDUTest {

	private static String hex(ISOCommandAPDU apdu) {
		return HexString.hexify(apdu.getBytes());
	}

	@Test
	void shortCasesCarryLcAndLeAsOneByteEach() {
		ISOCommandAPDU case1 = new ISOCommandAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00);
		assertEquals("00A40000", hex(case1));
		assertEquals(ISOCommandAPDU.CASE_1, case1.getIsoCase());

		// Le 8 follows the header as the single byte 08.
		ISOCommandAPDU case2 = new ISOCommandAPDU((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x02, 8);
		assertEquals("00B0000208", hex(case2));
		assertEquals(ISOCommandAPDU.CASE_2S, case2.getIsoCase());

		ISOCommandAPDU case3 = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81, "123456".getBytes());
		// The six ASCII digits give Lc 06 ahead of the data.
		assertEquals("0020008106313233343536", hex(case3));
		assertEquals(ISOCommandAPDU.CASE_3S, case3.getIsoCase());

		ISOCommandAPDU case4 = new ISOCommandAPDU((byte) 0x00, (byte) 0x82, (byte) 0x00, (byte) 0x00, new byte[] { 1, 2 }, 0);
		// An Le of 0 is written as one 00 byte after the data.
		assertEquals("00820000020102" + "00", hex(case4));
		assertEquals(ISOCommandAPDU.CASE_4S, case4.getIsoCase());
		assertEquals((byte) 0x82, case4.getINS());
	}

	@Test
	void longDataOrLargeLeSwitchBothToExtendedLength() {
		byte[] data = new byte[300];
		ISOCommandAPDU case3 = new ISOCommandAPDU((byte) 0x00, (byte) 0xD6, (byte) 0x00, (byte) 0x00, data);
		// 300 data bytes exceed a one-byte Lc, so Lc becomes 00 01 2C (0x012C = 300). The total is
		// the 4-byte header plus 3 length bytes plus 300.
		assertEquals("00D6000000012C", hex(case3).substring(0, 14));
		assertEquals(4 + 3 + 300, case3.getBytes().length);
		assertEquals(ISOCommandAPDU.CASE_3E, case3.getIsoCase());

		ISOCommandAPDU case4 = new ISOCommandAPDU((byte) 0x00, (byte) 0x88, (byte) 0x00, (byte) 0x00, new byte[] { 7 }, 300);
		// One data byte with Le 300 still turns the whole command extended: Lc 000001, data 07,
		// then a two-byte Le 012C.
		assertEquals("00880000000001070" + "12C", hex(case4));
		assertEquals(ISOCommandAPDU.CASE_4E, case4.getIsoCase());

		// without data an extended Le is three bytes, the first 00
		assertEquals("00B00000" + "00012C", hex(new ISOCommandAPDU((byte) 0x00, (byte) 0xB0, (byte) 0x00, (byte) 0x00, 300)));
	}

	@Test
	void appendKeepsLcAndIsRefusedOnceLeIsSet() {
		// Built without data, so the appends below set Lc to the running total.
		ISOCommandAPDU apdu = new ISOCommandAPDU(20, (byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81);
		apdu.append(new byte[] { 1, 2, 3 });
		apdu.append((byte) 4);
		// Three bytes and then one more give Lc 4 and a case 3 command.
		assertEquals(4, apdu.getLC());
		assertEquals(ISOCommandAPDU.CASE_3S, apdu.getIsoCase());
		assertEquals("00200081" + "04" + "01020304", hex(apdu));

		ISOCommandAPDU withData = new ISOCommandAPDU((byte) 0x00, (byte) 0x20, (byte) 0x00, (byte) 0x81, new byte[] { 1, 2 });
		withData.append(new byte[] { 3 });
		// Appending to data given at construction extends it: Lc goes from 2 to 3.
		assertEquals("00200081" + "03" + "010203", hex(withData));

		ISOCommandAPDU withLe = new ISOCommandAPDU((byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, 8);
		// Once Le is set, append throws IndexOutOfBoundsException.
		assertThrows(IndexOutOfBoundsException.class, () -> withLe.append((byte) 1));
	}
}
