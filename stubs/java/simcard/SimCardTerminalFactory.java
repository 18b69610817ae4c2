// Stand-in for a card reader (a device): makes the simulated reader that OpenCard.terminals names.
package simcard;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalFactory;

/**
 * OpenCard.terminals = simcard.SimCardTerminalFactory|name|SIM|path of the card file
 */
public class SimCardTerminalFactory implements CardTerminalFactory {

	public CardTerminal createCardTerminal(String name, String type, String address) {
		return new SimCardTerminal(name, address);
	}
}
