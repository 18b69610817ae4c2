package de.zaltevik.mw.util.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.mw.egov.ifc.EgovException;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class TLVTest {

	private static final String CARD_ACCESS = "31143012060A04007F0007020204020202010202010D";

	@Test
	void parsesNestedStructuresAndWritesThemBack() throws Exception {
		byte[] der = MBTools.HexToBytes("300E06032A03040403010203" + "5F1F0141");
		TLVTree tree = new TLVTree(der);
		assertEquals(0x30, tree.getTag());
		assertEquals(3, tree.getChildren().size());
		assertEquals(0x06, tree.getChildren().get(0).getTag());
		assertArrayEquals(new byte[] { 1, 2, 3 }, tree.getChildren().get(1).getValue());
		assertEquals(0x5F1F, tree.getChildren().get(2).getTag());
		assertArrayEquals(der, tree.toBytes());

		assertEquals("7F", MBTools.BytesToHex(TLVTree.WriteBERLength(127)));
		assertEquals("8180", MBTools.BytesToHex(TLVTree.WriteBERLength(128)));
		assertEquals("82012C", MBTools.BytesToHex(TLVTree.WriteBERLength(300)));
		assertThrows(ToolsException.class, () -> new TLVTree(MBTools.HexToBytes("3005020101")));
		assertThrows(ToolsException.class, () -> MBTools.HexToBytes("0G"));
	}

	@Test
	void findsTheCurveIdAfterThePaceOid() throws Exception {
		String text = TLVUtil.getTLV(MBTools.HexToBytes(CARD_ACCESS));
		assertTrue(text.contains("OID : 0.4.0.127.0.7.2.2.4.2.2"), text);
		// the version '02' is skipped, the parameter id '0D' taken
		assertEquals(13, TLVUtil.findCurveIdAfterPaceOID(text, "0.4.0.127.0.7.2.2.4.2.2"));

		String noCurve = TLVUtil.getTLV(MBTools.HexToBytes("310F300D060A04007F00070202040202020102"));
		assertThrows(EgovException.class, () -> TLVUtil.findCurveIdAfterPaceOID(noCurve, "0.4.0.127.0.7.2.2.4.2.2"));
		IOException broken = assertThrows(IOException.class, () -> TLVUtil.getTLV(MBTools.HexToBytes("3114300106")));
		assertEquals("incorrect TLV Structure", broken.getMessage());
	}
}
