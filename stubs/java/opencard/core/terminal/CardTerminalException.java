// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.terminal;

import java.io.IOException;

public class CardTerminalException extends IOException {

	private static final long serialVersionUID = 1L;

	public CardTerminalException(String message) {
		super(message);
	}
}
