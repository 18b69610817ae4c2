// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.util;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * Sees every APDU that passes a slot channel.
 */
public interface APDUTracer {

	public void traceAnswerToReset(SlotChannel sc, CardID cardId);

	public void traceCommandAPDU(SlotChannel sc, CommandAPDU ca);

	public void traceResponseAPDU(SlotChannel sc, ResponseAPDU ra);
}
