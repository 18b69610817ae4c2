/*
 * Checks TLVTree parsing, encoding, BER lengths and tag paths, and the text TLVUtil.getTLV prints
 * from EF.CardAccess. It also checks how findCurveIdAfterPaceOID reads the parameter id from that
 * text, and the errors for broken input. Each test builds its structures from hex through MBTools.
 */
package de.zaltevik.mw.util.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.mw.egov.ifc.EgovException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TLVTest {

	/**
	 * One PACEInfo inside a SET, reused by the curve-id test.
	 */
	private static final String CARD_ACCESS = "31143012060A04007F0007020204020202010202010D";

	@Test
	void parsesNestedStructuresAndWritesThemBack() throws Exception {
		// The 14 content bytes of the sequence hold three children: 5 bytes, 5 bytes and the
		// 4-byte 5F1F element.
		byte[] der = MBTools.HexToBytes("300E06032A03040403010203" + "5F1F0141");
		TLVTree tree = new TLVTree(der);
		assertEquals(0x30, tree.getTag());
		assertEquals(3, tree.getChildren().size());
		assertEquals(0x06, tree.getChildren().get(0).getTag());
		assertArrayEquals(new byte[] { 1, 2, 3 }, tree.getChildren().get(1).getValue());
		assertEquals(0x5F1F, tree.getChildren().get(2).getTag());
		assertArrayEquals(der, tree.toBytes());

		// 127 fits the short form. 128 needs 81 80, 300 becomes 82 01 2C, 65535 still fits two
		// bytes, and 0x1000000 takes four.
		assertEquals("7F", MBTools.BytesToHex(TLVTree.WriteBERLength(127)));
		assertEquals("8180", MBTools.BytesToHex(TLVTree.WriteBERLength(128)));
		assertEquals("82012C", MBTools.BytesToHex(TLVTree.WriteBERLength(300)));
		assertEquals("82FFFF", MBTools.BytesToHex(TLVTree.WriteBERLength(65535)));
		assertEquals("8401000000", MBTools.BytesToHex(TLVTree.WriteBERLength(0x1000000)));
		// The declared length 5 exceeds the 3 bytes present, and a non-hex digit fails in
		// HexToBytes.
		assertThrows(ToolsException.class, () -> new TLVTree(MBTools.HexToBytes("3005020101")));
		assertThrows(ToolsException.class, () -> MBTools.HexToBytes("0G"));
	}

	@Test
	void nodesWithoutChildrenPrintCompareAndEndATagPath() throws Exception {
		// 0xFF0C is parsed as primitive though its constructed bit is set
		TLVTree ff0c = new TLVTree(MBTools.HexToBytes("FF0C020102"));
		// toString prints the tag and value in hex.
		assertEquals("<FF0C, 0102>", ff0c.toString());
		assertTrue(ff0c.equals(new TLVTree(MBTools.HexToBytes("FF0C020102"))));
		assertEquals("<30, 01>", new TLVTree(0x30, new byte[] { 1 }).toString());

		TLVTree tree = new TLVTree(MBTools.HexToBytes("3003040101"));
		// A tag path the tree lacks gives null.
		assertNull(TLVTree.getSubTreeFromTagPath(MBTools.HexToBytes("30FF04FF04"), tree));
	}

	@Test
	void findsTheCurveIdAfterThePaceOid() throws Exception {
		String text = TLVUtil.getTLV(MBTools.HexToBytes(CARD_ACCESS));
		assertTrue(text.contains("OID : 0.4.0.127.0.7.2.2.4.2.2"), text);
		// the version '02' is skipped, the parameter id '0D' taken
		assertEquals(13, TLVUtil.findCurveIdAfterPaceOID(text, "0.4.0.127.0.7.2.2.4.2.2"));

		// Without a parameter id after the OID the search throws EgovException.
		String noCurve = TLVUtil.getTLV(MBTools.HexToBytes("3111300F060A04007F00070202040202020102"));
		assertThrows(EgovException.class, () -> TLVUtil.findCurveIdAfterPaceOID(noCurve, "0.4.0.127.0.7.2.2.4.2.2"));
		// an OID the text lacks has no curve, though a parameter id stands elsewhere
		assertThrows(EgovException.class, () -> TLVUtil.findCurveIdAfterPaceOID(text, "0.4.0.127.0.7.2.2.4.6.2"));
		// A length that runs past the end gives IOException with this message.
		IOException broken = assertThrows(IOException.class, () -> TLVUtil.getTLV(MBTools.HexToBytes("3114300106")));
		assertEquals("incorrect TLV Structure", broken.getMessage());
	}
}
