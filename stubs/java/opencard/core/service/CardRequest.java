// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/**
 * Which card is wanted: from any terminal or a given one, offering a given service or any.
 */
public class CardRequest {

	public static final int ANYCARD = 1;
	public static final int NEWCARD = 2;

	private final int waitBehavior;
	private final CardTerminal terminal;
	private final Class<?> cardServiceClass;

	public CardRequest(int waitBehavior, CardTerminal terminal, Class<?> cardServiceClass) {
		this.waitBehavior = waitBehavior;
		this.terminal = terminal;
		this.cardServiceClass = cardServiceClass;
	}

	public int getWaitBehavior() {
		return waitBehavior;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public Class<?> getCardServiceClass() {
		return cardServiceClass;
	}
}
