/*
 * Checks that each PACE OID of OIDTable maps to its name, its cipher and MAC algorithms and its
 * DER encoding. It also checks that the best OID is picked from EF.CardAccess text and that curve
 * ids 8 to 18 name curves BouncyCastle knows. PACEInfo, TLVUtil and OIDTable are checked against
 * one table.
 */
package de.zaltevik.mw.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.mw.protocol.container.PACEInfo;
import de.zaltevik.mw.util.tlv.TLVUtil;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.junit.jupiter.api.Test;

class OIDTableTest {

	@Test
	void everyPaceOidHasItsNameEncodingAndAlgorithms() throws Exception {
		String[][] table = {
				{ "0.4.0.127.0.7.2.2.4.2.1", "DESede/CBC/NoPadding", "DESede" },
				{ "0.4.0.127.0.7.2.2.4.2.2", "AES/ECB/NoPadding", "AES" },
				{ "0.4.0.127.0.7.2.2.4.2.3", "AES/ECB/NoPadding", "AES" },
				{ "0.4.0.127.0.7.2.2.4.2.4", "AES/ECB/NoPadding", "AES" },
				{ "0.4.0.127.0.7.2.2.4.6.2", "AES/ECB/NoPadding", "AES" },
				{ "0.4.0.127.0.7.2.2.4.6.3", "AES/ECB/NoPadding", "AES" },
				{ "0.4.0.127.0.7.2.2.4.6.4", "AES/ECB/NoPadding", "AES" } };
		// The map size must equal the rows, so every mapped OID is tested.
		assertEquals(table.length, OIDTable.getOIDTableMap().size());
		for (String[] row : table) {
			PACEInfo info = new PACEInfo();
			info.setOID(row[0]);
			assertEquals(row[1], info.getCipherAlgorithm(), row[0]);
			assertEquals(row[2], info.getMacAlgorithm(), row[0]);
			assertEquals("ECDH", info.getDhAlgorithm(), row[0]);
			// The arc 6 (".6.") marks exactly the OIDs whose readable name contains CAM.
			assertEquals(row[0].contains(".6."), info.getReadableOID().contains("CAM"), row[0]);
			byte[] der = info.getOIDBytes();
			// Tag 06 and a one-byte length are put before the DER content so that getTLV prints
			// the OID, whose dotted form ends the text.
			byte[] tlv = new byte[der.length + 2];
			tlv[0] = 0x06;
			tlv[1] = (byte) der.length;
			System.arraycopy(der, 0, tlv, 2, der.length);
			assertTrue(TLVUtil.getTLV(tlv).endsWith(row[0]), row[0]);
		}
		// 40*1+2 = 42 gives 2A, 840 gives 86 48 in base 128, and 113549 gives 86 F7 0D.
		assertArrayEquals(MWUtil.hexToByte("2A864886F70D010101"), OIDTable.OID2Byte("1.2.840.113549.1.1.1"));
	}

	@Test
	void picksTheBestPaceOidOfCardAccessAndNamesTheCurves() throws Exception {
		// two PACEInfos: GM 3DES and GM AES-128, both on parameter 13
		byte[] cardAccess = MWUtil.hexToByte("31283012060A04007F0007020204020102010202010D3012060A04007F0007020204020202010202010D");
		// Of GM 3DES and GM AES-128, the AES OID wins.
		assertEquals("0.4.0.127.0.7.2.2.4.2.2", OIDTable.GetAlgorithm(TLVUtil.getTLV(cardAccess)));
		// Text whose only OID is outside the table gives null.
		assertNull(OIDTable.GetAlgorithm(TLVUtil.getTLV(MWUtil.hexToByte("3009060704007F00070202"))));

		// Each id from 8 to 18 names a curve BouncyCastle knows; 7 and 19 give null.
		for (byte id = 8; id <= 18; id++)
			assertTrue(ECNamedCurveTable.getParameterSpec(OIDTable.GetECCurve(id)) != null, "id " + id);
		assertEquals("brainpoolP256r1", OIDTable.GetECCurve((byte) 13));
		assertNull(OIDTable.GetECCurve((byte) 7));
		assertNull(OIDTable.GetECCurve((byte) 19));
	}
}
