// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.terminal;

import opencard.core.util.APDUTracer;

/**
 * The way to the card in a terminal's slot.
 */
public class SlotChannel {

	private final CardTerminal terminal;
	private APDUTracer tracer;

	SlotChannel(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public void setAPDUTracer(APDUTracer tracer) {
		this.tracer = tracer;
	}

	public ResponseAPDU sendAPDU(CommandAPDU capdu) throws CardTerminalException {
		if (tracer != null)
			tracer.traceCommandAPDU(this, capdu);
		ResponseAPDU rsp = new ResponseAPDU(terminal.transmit(capdu.getBytes()));
		if (tracer != null)
			tracer.traceResponseAPDU(this, rsp);
		return rsp;
	}
}
