// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

import opencard.core.terminal.CardTerminal;

/**
 * Which card is wanted; the stand-in gives the card in the terminal of the event, whatever is
 * asked.
 */
public class CardRequest {

	public static final int ANYCARD = 1;

	public CardRequest(int waitBehavior, CardTerminal terminal, Class<?> cardServiceClass) {
	}
}
