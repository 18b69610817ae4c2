// Stand-in for a card reader (a device): a simulated reader whose card is present while its card file exists.
package simcard;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;

/**
 * Inserting the card is copying a card file to the address; deleting the file removes it.
 */
public class SimCardTerminal extends CardTerminal {

	private final Path cardFile;
	private SimCard card;

	SimCardTerminal(String name, String address) {
		super(name);
		cardFile = Paths.get(address);
	}

	public synchronized boolean isCardPresent() {
		if (!Files.exists(cardFile))
			card = null;
		return Files.exists(cardFile);
	}

	public synchronized void reset(boolean cold) throws CardTerminalException {
		card = null;
		if (!isCardPresent())
			throw new CardTerminalException("No card in " + getName());
		card = new SimCard(cardFile);
	}

	public synchronized byte[] transmit(byte[] command) throws CardTerminalException {
		if (!isCardPresent())
			throw new CardTerminalException("No card in " + getName());
		if (card == null)
			card = new SimCard(cardFile);
		return card.process(command);
	}
}
