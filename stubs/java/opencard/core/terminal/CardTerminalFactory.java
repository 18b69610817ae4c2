// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.terminal;

/**
 * Makes the terminal an entry of OpenCard.terminals names, as factory class|name|type|address.
 */
public interface CardTerminalFactory {

	public CardTerminal createCardTerminal(String name, String type, String address) throws CardTerminalException;
}
