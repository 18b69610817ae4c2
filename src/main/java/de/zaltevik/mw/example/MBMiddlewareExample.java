/*
 * Reads one data group from an eGov card after PACE with the CAN, run from the command line with
 * the CAN and an optional FID. It installs MBSystemAccess and starts OpenCard. For each present
 * card, the listener gets a SmartCard, wraps it in an MBMiddleware, authenticates, reads the file
 * named by the second argument (0101 when absent), prints it as hex and disconnects. Any exception
 * inside the listener is printed, not thrown.
 */
package de.zaltevik.mw.example;

import de.zaltevik.mw.protocol.container.PACEInfo;
import de.zaltevik.mw.util.MBMiddleware;
import de.zaltevik.mw.util.MBSystemAccess;
import de.zaltevik.mw.util.MWUtil;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.core.util.SystemAccess;

/**
 * Example of the middleware's use: authenticates with the CAN by PACE and prints a data group.
 * java -cp target/tool.jar de.zaltevik.mw.example.MBMiddlewareExample CAN [FID]
 */
public class MBMiddlewareExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("Use: MBMiddlewareExample CAN [FID of the data group, default 0101]");
			return;
		}
		// The system access is installed before SmartCard.start, the first call here into
		// OpenCard's services.
		SystemAccess.setSystemAccess(new MBSystemAccess());
		SmartCard.start();
		// createEventsForPresentCards sends cardInserted for cards already in a reader; removal
		// does nothing.
		EventGenerator.getGenerator().createEventsForPresentCards(new CTListener() {
			public void cardInserted(CardTerminalEvent ev) {
				try {
					SmartCard sc = SmartCard.getSmartCard(ev, new CardRequest(CardRequest.ANYCARD, null, null));
					MBMiddleware middleware = new MBMiddleware(sc);
					// The first argument is the password itself, and "can" tells the middleware to
					// use it as the CAN.
					PACEInfo paceInfo = middleware.authenticateSAC(args[0], "can");
					System.out.println("PACE done: " + paceInfo.getReadableOID() + ", " + middleware.getActiveProtocol());
					// The FID is parsed from hex, so "011C" becomes the two bytes 0x01 0x1C.
					byte[] dataGroup = middleware.getEgovInterface().readDataGroup(MWUtil.hexToByte(args.length > 1 ? args[1] : "0101"));
					System.out.println("Data group: " + MWUtil.byteToHex(dataGroup));
					middleware.disconnect();
				} catch (Exception e) {
					System.out.println("Failed: " + e.getMessage());
				}
			}

			public void cardRemoved(CardTerminalEvent ev) {
			}
		});
	}
}
