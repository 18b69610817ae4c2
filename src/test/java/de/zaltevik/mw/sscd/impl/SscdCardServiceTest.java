/*
 * Runs the SSCD card service against a simulated card, set up from new-card.properties before each
 * test and released after it. The factory is registered once so that SmartCard.getCardService can
 * hand out the service. The tests cover IAS-ECC authentication opening a BAC secure channel whose
 * MAC the card checks, PIN verification with its retry counter, keys taken from the settings, and
 * verification by PIN reference.
 */
package de.zaltevik.mw.sscd.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.zaltevik.mw.sscd.ifc.SscdCardServiceFactory;
import de.zaltevik.mw.sscd.ifc.SscdCardServiceInterface;
import de.zaltevik.mw.sscd.ifc.SscdException;
import de.zaltevik.mw.util.securechannel.MBSecureChannel;
import de.zaltevik.mw.util.securechannel.SecureChannelProtocol;
import de.zaltevik.sscd.MBSystemAccess;
import de.zaltevik.sscd.SimulatedCard;

import java.util.Properties;

import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The SSCD card service on the simulated card, joined as the tool joins it.
 */
class SscdCardServiceTest {

	/**
	 * Set anew in connect for every test and released in release.
	 */
	private SscdCardServiceInterface sscd;

	@BeforeAll
	static void registerFactory() {
		// Registered once for the class; getCardService finds the service through this factory.
		CardServiceRegistry.getRegistry().add(new SscdCardServiceFactory());
	}

	@BeforeEach
	void connect() throws Exception {
		// Each test starts from the card state described in new-card.properties.
		SimulatedCard.insert("new-card.properties");
		SmartCard sc = SimulatedCard.smartCard(new MBSystemAccess());
		sscd = (SscdCardServiceInterface) sc.getCardService(SscdCardServiceInterface.class, true);
	}

	@AfterEach
	void release() throws Exception {
		sscd.release();
	}

	@Test
	void iasEccAuthenticationOpensSecureMessagingThatTheCardChecks() throws Exception {
		// The serial number is read and the applet selected before authIasEcc, the order the tests
		// follow.
		sscd.readSerialNumber();
		assertTrue(sscd.selectApplet());
		assertTrue(sscd.authIasEcc());
		assertTrue(MBSecureChannel.getInstance().isOpened());
		assertEquals(SecureChannelProtocol.BAC, MBSecureChannel.getInstance().getProtocol());

		assertTrue(sscd.verifyAdminPin("654321".getBytes()));
		// A wrong user PIN answers 63C2, the ISO 7816 status whose last digit counts the tries
		// left.
		SscdException wrong = assertThrows(SscdException.class, () -> sscd.verifyUserPin("111111".getBytes()));
		assertEquals(0x63C2, wrong.getSw());
		assertTrue(sscd.verifyUserPin("123456".getBytes()));

		// a send sequence counter out of step gives a MAC the card refuses
		MBSecureChannel.getInstance().setMACSendSequenceCounter(new byte[8]);
		// With the counter out of step, the card answers 6988, and the exception message carries
		// it.
		SscdException refused = assertThrows(SscdException.class, () -> sscd.verifyUserPin("123456".getBytes()));
		assertTrue(refused.getMessage().contains("0x6988"), refused.getMessage());
	}

	@Test
	void iasEccAuthenticatesWithTheKeysOfTheSettings() throws Exception {
		// One 16-byte key written as 32 hex digits is given both to the simulated card and to the
		// middleware's settings, so the two sides derive the same session keys.
		String keys = "0123456789ABCDEFFEDCBA9876543210";
		SimulatedCard.set("iasecc.kenc", keys);
		SimulatedCard.set("iasecc.kmac", keys);
		Properties settings = new MBSystemAccess().getProperties();
		settings.setProperty("IasEcc.kEnc", keys);
		settings.setProperty("IasEcc.kMac", keys);
		try {
			// The service is fetched again after the settings change, before authentication.
			sscd = (SscdCardServiceInterface) SimulatedCard.smartCard(new MBSystemAccess()).getCardService(SscdCardServiceInterface.class, true);
			sscd.readSerialNumber();
			assertTrue(sscd.selectApplet());
			assertTrue(sscd.authIasEcc());
		} finally {
			// Restored in finally, so later tests see the former keys even when an assertion
			// fails.
			settings.setProperty("IasEcc.kEnc", "00000000000000000000000000000000");
			settings.setProperty("IasEcc.kMac", "00000000000000000000000000000000");
		}
	}

	@Test
	void theUserPinCountsDownToBlocked() throws Exception {
		// Three wrong tries count 63C2, 63C1 and 63C0; the fourth answers 6983, blocked.
		int[] expected = { 0x63C2, 0x63C1, 0x63C0, 0x6983 };
		for (int sw : expected) {
			SscdException e = assertThrows(SscdException.class, () -> sscd.verifyUserPin("111111".getBytes()));
			assertEquals(sw, e.getSw());
		}
		// Once blocked, even the right PIN gets 6983, and getSwHex gives the status as four hex
		// digits.
		SscdException blocked = assertThrows(SscdException.class, () -> sscd.verifyUserPin("123456".getBytes()));
		assertEquals(0x6983, blocked.getSw());
		assertEquals("6983", blocked.getSwHex());
	}

	@Test
	void verifiesAPinOfTheSscdApplicationByItsReference() throws Exception {
		assertTrue(sscd.selectApplet());
		// Reference 0x83 selects the PIN checked here. A right PIN returns true and a wrong one
		// false, and one wrong try leaves the card's counter for that reference at 2.
		assertTrue(sscd.verify("654321".getBytes(), (byte) 0x83));
		assertFalse(sscd.verify("000000".getBytes(), (byte) 0x83));
		assertEquals("2", SimulatedCard.get("tries.E828BD080FD2504543432D654944.83"));
	}
}
