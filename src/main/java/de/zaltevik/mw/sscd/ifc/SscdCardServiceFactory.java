package de.zaltevik.mw.sscd.ifc;

import de.zaltevik.mw.sscd.impl.SscdCardService;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.CardType;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;

/**
 * Recognises cards carrying the SSCD application and offers SscdCardService for them.
 */
public class SscdCardServiceFactory extends CardServiceFactory {
	/*
	 * Application Identifier
	 */
	byte[] SSCD_ADF = Hex.decode("E828BD080FD2504543432D654944");

	/*
	 * Dedicated File
	 */
	byte[] DS_DF = Hex.decode("DF01");

	/** All the card service classes this factory can instantiate. */
	private static final Vector<Class<SscdCardService>> service_classes;

	static {
		service_classes = new Vector<Class<SscdCardService>>();
		service_classes.addElement(SscdCardService.class);
	}

	/**
	 * Card type number reported by getCardType when the SSCD application answers the select with
	 * 9000.
	 */
	public static final int CARDTYPE_EGOV = 8;
	
	/**
	 * Called whenever a new card is inserted in a card terminal in order to
	 * test which card is present. Selects the SSCD application by its AID and
	 * reports the card as supported if the card answers with 9000.
	 *
	 */
	protected CardType getCardType(CardID cid, CardServiceScheduler cs) throws CardTerminalException {
		ResponseAPDU rsp;

		// SELECT by AID (INS A4, P1 04) with P2 0C, so no FCI is requested; Lc is the AID length,
		// 14 bytes.
		CommandAPDU capdu = new CommandAPDU(50);
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x04);
		capdu.append((byte) 0x0C);
		capdu.append((byte) SSCD_ADF.length);
		capdu.append(SSCD_ADF);

		rsp = cs.getSlotChannel().sendAPDU(capdu);
		int sw = rsp.sw();
		if (sw == 0x9000) {
			return new CardType(CARDTYPE_EGOV);
		}
		// Any status word other than 9000, including warnings, marks the card unsupported.
		return CardType.UNSUPPORTED;
	}

	/**
	 * Returns all the card service classes this factory can instantiate.
	 *
	 * @param ct the card type.
	 * @return an Enumeration with all the card service classes.
	 */
	protected Enumeration<Class<SscdCardService>> getClasses(CardType ct) {
		// We are giving the same list for all CardTypes.
		// We leave the CardType parameter unused...
		return service_classes.elements();
	}
}
