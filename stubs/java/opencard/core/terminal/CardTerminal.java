// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.terminal;

/**
 * A reader with one slot.
 */
public abstract class CardTerminal {

	private final String name;
	private final SlotChannel slotChannel = new SlotChannel(this);

	protected CardTerminal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public SlotChannel getSlotChannel() {
		return slotChannel;
	}

	public abstract boolean isCardPresent();

	/**
	 * Powers the card up anew; a warm reset keeps the power on, which a simulated card does not
	 * tell apart.
	 */
	public abstract void reset(boolean cold) throws CardTerminalException;

	public abstract byte[] transmit(byte[] command) throws CardTerminalException;

	public String toString() {
		return name;
	}
}
