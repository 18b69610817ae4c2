// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.event;

import opencard.core.terminal.CardTerminalException;

public interface CTListener {

	public void cardInserted(CardTerminalEvent ev) throws CardTerminalException;

	public void cardRemoved(CardTerminalEvent ev) throws CardTerminalException;
}
