// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.service;

/**
 * What a factory found the card to be.
 */
public class CardType {

	public static final CardType UNSUPPORTED = new CardType(0);

	private final int type;

	public CardType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
