/*
 * Plugs EgovCardService into the OpenCard Framework. To detect the card, getCardType sends one
 * SELECT-by-AID command over the scheduler's slot channel and reports card type 8 only when the
 * card answers 9000. getClasses hands out the single service class that the static block registers
 * once, when the class loads, whatever the card type.
 */
package de.zaltevik.mw.egov.ifc;

import de.zaltevik.mw.egov.impl.EgovCardService;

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

public class EgovCardServiceFactory extends CardServiceFactory {

	/**
	 * Hex decoding runs once for each factory instance. The 22 hex digits give an 11-byte
	 * identifier.
	 */
	byte[] EGOV_AID = Hex.decode("F0496173456363526F6F74");

	private static final Vector<Class<EgovCardService>> service_classes = new Vector<Class<EgovCardService>>();

	public static final int CARDTYPE_EGOV = 8;

	static {
		service_classes.addElement(EgovCardService.class);
	}

	@Override
	protected CardType getCardType(CardID cid, CardServiceScheduler scheduler)
			throws CardTerminalException {

		// Capacity 50 is enough here: a 4-byte header, 1 length byte and the 11-byte identifier
		// make 16 bytes.
		CommandAPDU capdu = new CommandAPDU(50);
		// SELECT
		capdu.append((byte) 0x00); // Class
		capdu.append((byte) 0xa4); // Instruction
		capdu.append((byte) 0x04); // P1 - Select by Application-ID
		capdu.append((byte) 0x0c); // P2 - No FCI
		// Lc is the identifier length. No Le byte follows, so the card is asked to return no data.
		capdu.append((byte) EGOV_AID.length);
		capdu.append(EGOV_AID);

		// A CardTerminalException from the channel propagates to the caller instead of being
		// mapped to UNSUPPORTED.
		ResponseAPDU rsp = scheduler.getSlotChannel().sendAPDU(capdu);

		// Only the exact status 9000 counts as a match; any other status word gives UNSUPPORTED.
		if (rsp.sw() == 0x9000) {
			return new CardType(EgovCardServiceFactory.CARDTYPE_EGOV);
		} else {
			return CardType.UNSUPPORTED;
		}

	}

	@Override
	protected Enumeration<Class<EgovCardService>> getClasses(CardType type) {
		// Each call returns a new enumeration over the shared static vector.
		return service_classes.elements();
	}

}
