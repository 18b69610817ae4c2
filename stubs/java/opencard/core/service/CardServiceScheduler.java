// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.SlotChannel;

/**
 * Holds the one card channel of a terminal's slot, which all services of that card share.
 */
public class CardServiceScheduler {

	private final SlotChannel slotChannel;
	private final CardChannel cardChannel;

	CardServiceScheduler(CardTerminal terminal) {
		slotChannel = terminal.getSlotChannel();
		cardChannel = new CardChannel(slotChannel);
	}

	public SlotChannel getSlotChannel() {
		return slotChannel;
	}

	CardChannel getCardChannel() {
		return cardChannel;
	}

	void reset(boolean cold) throws CardTerminalException {
		slotChannel.getCardTerminal().reset(cold);
		cardChannel.setState(null);
	}
}
