// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.terminal;

/**
 * Names the card in a terminal's slot.
 */
public class CardID {

	private final CardTerminal terminal;

	public CardID(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public String toString() {
		return "CardID in " + terminal.getName();
	}
}
