/*
 * Drives the eGov middleware against a simulated card reset from new-card.properties before each
 * test and disconnected after it. Several tests change card settings first and then build a new
 * MBMiddleware on a fresh SmartCard. The tests cover PACE with CAN, MRZ, PIN and chip
 * authentication mapping, checking each by the active protocol and the state of MBSecureChannel.
 * Reads, writes and PIN verification through EgovCardServiceInterface are compared with the files
 * and counters stored on the card.
 */
package de.zaltevik.mw.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.mw.egov.ifc.DataGroup;
import de.zaltevik.mw.egov.ifc.EgovCardServiceInterface;
import de.zaltevik.mw.egov.ifc.EgovException;
import de.zaltevik.mw.protocol.container.PACEInfo;
import de.zaltevik.mw.util.securechannel.MBSecureChannel;
import de.zaltevik.mw.util.securechannel.SecureChannelProtocol;
import de.zaltevik.sscd.SimulatedCard;

import java.io.IOException;
import java.util.Arrays;

import opencard.core.service.SmartCard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The eGov middleware through MBMiddleware and EgovCardService on the simulated card, joined as
 * the example joins it.
 */
class MBMiddlewareTest {

	/**
	 * The eGov application identifier in hex, used as the prefix of its files and retry counters
	 * in the simulated card's settings.
	 */
	private static final String EGOV = "4D4F4E54454E4547524F";

	private MBMiddleware middleware;

	@BeforeEach
	void connect() throws Exception {
		SimulatedCard.insert("new-card.properties");
		SmartCard sc = SimulatedCard.smartCard(new MBSystemAccess());
		middleware = new MBMiddleware(sc);
	}

	@AfterEach
	void disconnect() throws Exception {
		// Disconnecting closes the secure channel; later tests check isOpened and the active
		// protocol after it.
		middleware.disconnect();
	}

	private byte[] cardFile(String fid) throws IOException {
		// Reads a file straight from the simulated card's settings, to compare with what the
		// middleware reads through secure messaging.
		return MWUtil.hexToByte(SimulatedCard.get("ef." + EGOV + "/" + fid));
	}

	@Test
	void paceWithTheCanOpensAesSecureMessagingThatTheCardChecks() throws Exception {
		// On the default card the CAN 123456 leads to GM with AES-128, and so to a 16-byte kEnc.
		PACEInfo info = middleware.authenticateSAC("123456", "can");
		assertEquals("id-PACE-ECDH-GM-AES-CBC-CMAC-128", info.getReadableOID());
		assertEquals(SecureChannelProtocol.PACE_CAN, middleware.getActiveProtocol());
		assertTrue(MBSecureChannel.getInstance().isOpened());
		assertEquals(16, info.getkEnc().getEncoded().length);
		assertArrayEquals(cardFile("0101"), middleware.getEgovInterface().readDataGroup(MWUtil.hexToByte("0101")));

		// a send sequence counter out of step gives a MAC the card refuses
		MBSecureChannel.getInstance().setMACSendSequenceCounter(new byte[16]);
		// With the counter zeroed the card refuses the MAC, and the status 6988 appears in the
		// exception message.
		EgovException refused = assertThrows(EgovException.class, () -> middleware.getEgovInterface().readDataGroup(MWUtil.hexToByte("0101")));
		assertTrue(refused.getMessage().contains("6988"), refused.getMessage());
	}

	@Test
	void paceWithChipAuthenticationMappingReadsTheCardSecurity() throws Exception {
		// EF.CardAccess offers id-PACE-ECDH-CAM-AES-CBC-CMAC-128 alone; EF.CardSecurity is a
		// SignedData whose content is the same PACEInfo and the chip's key of ca.key
		SimulatedCard.set("ef." + EGOV + "/011C", "31143012060A04007F0007020204060202010202010D");
		SimulatedCard.set("ef." + EGOV + "/011D", "3081A206092A864886F70D010702A081943081910201033100308187060804007F0007030201A07B0479"
				+ "31773012060A04007F0007020204060202010202010D3061060904007F0007020201023054300E060904007F00070202010202010D"
				+ "034200048FF5E29AD8C95BB511C03EC4C4CC80504FD36BB01B989FDD347E2B94054F95C97A409CB3502FA31E9657663C9D2D282F"
				+ "70612962A025B65AB0EE8EFDF59EBD973100");
		SimulatedCard.set("ca.key", "7A2B3C4D5E6F708192A3B4C5D6E7F8091A2B3C4D5E6F708192A3B4C5D6E7F809");
		// The middleware is rebuilt so that it reads the changed CardAccess and CardSecurity
		// files.
		middleware.disconnect();
		middleware = new MBMiddleware(SimulatedCard.smartCard(new MBSystemAccess()));

		// After CAM the active protocol is PACE_CAM_CAN, and a read succeeds under the new
		// channel.
		assertTrue(middleware.authenticateSAC("123456", "can").isPaceCAMAuthenticated());
		assertEquals(SecureChannelProtocol.PACE_CAM_CAN, middleware.getActiveProtocol());
		assertArrayEquals(cardFile("0101"), middleware.getEgovInterface().readDataGroup(MWUtil.hexToByte("0101")));

		// a copy of the card without the chip's private key fails chip authentication
		SimulatedCard.set("ca.key", "01");
		middleware.disconnect();
		middleware = new MBMiddleware(SimulatedCard.smartCard(new MBSystemAccess()));
		// The key no longer matches the public key in CardSecurity, so authenticateSAC throws and
		// leaves no channel open.
		EgovException clone = assertThrows(EgovException.class, () -> middleware.authenticateSAC("123456", "can"));
		assertTrue(clone.getMessage().contains("Chip authentication failed"), clone.getMessage());
		assertFalse(MBSecureChannel.getInstance().isOpened());
	}

	@Test
	void paceTakesTheMrzPasswordAndFailsOnAWrongOne() throws Exception {
		// A wrong CAN throws IOException without opening a channel; the same middleware then
		// succeeds with the MRZ password.
		assertThrows(IOException.class, () -> middleware.authenticateSAC("654321", "can"));
		assertFalse(MBSecureChannel.getInstance().isOpened());

		middleware.authenticateSAC("T22000129364081251010318", "mrz");
		assertEquals(SecureChannelProtocol.PACE_MRZ, middleware.getActiveProtocol());
	}

	@Test
	void readsAndWritesDataGroupsShortAndLong() throws Exception {
		middleware.authenticateSAC("123456", "can");
		EgovCardServiceInterface egov = middleware.getEgovInterface();
		// Data group 0101 of the default card is 17 bytes long.
		assertEquals(17, egov.readDataGroup(MWUtil.hexToByte("0101")).length);
		assertArrayEquals(cardFile("0102"), egov.readDataGroup(MWUtil.hexToByte("0102")));

		byte[] security = new byte[300];
		Arrays.fill(security, (byte) 0x5A);
		// 300 bytes, more than a short Lc can carry, are written to CardSecurity and read back
		// whole.
		middleware.updateBinary(DataGroup.CardSecurity, security);
		assertArrayEquals(security, egov.readDataGroup(MWUtil.hexToByte("011D")));

		byte[] shortData = { 0x53, 0x03, 1, 2, 3 };
		// A five-byte TLV is written to 0103 and read back unchanged.
		egov.writeDataGroup(MWUtil.hexToByte("0103"), shortData);
		assertArrayEquals(shortData, egov.readDataGroup(MWUtil.hexToByte("0103")));
	}

	@Test
	void paceTakesThePinAsItsPassword() throws Exception {
		// Sets the card's password for reference 03 and builds a new middleware on a fresh
		// SmartCard for PACE with it.
		SimulatedCard.set("pace.password.03", "246810");
		middleware = new MBMiddleware(SimulatedCard.smartCard(new MBSystemAccess()));
		middleware.authenticateSAC("246810", "pin");
		assertEquals(SecureChannelProtocol.PACE_PIN, middleware.getActiveProtocol());
	}

	@Test
	void verifiesAPinByItsReference() throws Exception {
		middleware.authenticateSAC("123456", "can");
		// A right PIN for reference 0x03 passes. A wrong one throws EgovException and leaves the
		// card's counter for that reference at 2.
		middleware.verify("246810", 0x03);
		assertThrows(EgovException.class, () -> middleware.verify("000000", 0x03));
		assertEquals("2", SimulatedCard.get("tries." + EGOV + ".03"));
	}

	@Test
	void findsTheAppletAndReleasesTheChannel() throws Exception {
		assertTrue(middleware.hasEgovApplet());
		assertArrayEquals(new String[] { "eGov" }, middleware.getPresentApps());
		// The MF has its own AID, and the AID of the only present app equals that of EGOV.
		assertEquals("F000000003", middleware.getAID("MF"));
		assertEquals(middleware.getAID("EGOV"), middleware.getAID(middleware.getPresentApps()[0]));
		assertTrue(middleware.getEgovInterface().selectApplet());

		middleware.authenticateSAC("123456", "can");
		// Disconnecting after PACE closes the channel and clears the active protocol to null.
		middleware.disconnect();
		assertFalse(MBSecureChannel.getInstance().isOpened());
		assertNull(middleware.getActiveProtocol());
	}
}
