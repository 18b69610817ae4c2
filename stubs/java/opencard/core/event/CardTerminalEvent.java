// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.event;

import opencard.core.terminal.CardTerminal;

public class CardTerminalEvent {

	public static final int CARD_INSERTED = 1;
	public static final int CARD_REMOVED = 2;

	private final CardTerminal terminal;
	private final int id;

	public CardTerminalEvent(CardTerminal terminal, int id) {
		this.terminal = terminal;
		this.id = id;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public String toString() {
		return (id == CARD_INSERTED ? "CARD_INSERTED" : "CARD_REMOVED") + " in " + terminal.getName();
	}
}
