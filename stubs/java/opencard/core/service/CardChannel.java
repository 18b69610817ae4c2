// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * The card services' way to a card; its state is what they keep there, such as the path selected
 * last. A reset of the card clears it.
 */
public class CardChannel {

	private final SlotChannel slotChannel;
	private Object state;

	CardChannel(SlotChannel slotChannel) {
		this.slotChannel = slotChannel;
	}

	public ResponseAPDU sendCommandAPDU(CommandAPDU capdu) throws CardTerminalException {
		return slotChannel.sendAPDU(capdu);
	}

	public Object getState() {
		return state;
	}

	public void setState(Object state) {
		this.state = state;
	}
}
