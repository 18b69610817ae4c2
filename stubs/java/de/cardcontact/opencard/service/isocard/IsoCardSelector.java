// Stand-in for CardContact's OpenCard extensions, which no registry serves: only the members this project calls.
package de.cardcontact.opencard.service.isocard;

import de.cardcontact.opencard.service.CardServiceUnexpectedStatusWordException;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.iso.fs.CardFilePath;
import opencard.opt.service.CardServiceObjectNotAvailableException;

/**
 * Keeps, as the channel's state, the path selected last, and selects only another one.
 */
public class IsoCardSelector {

	private CardFilePath selected;

	/**
	 * path is the file the selector is made for; nothing is selected before selectFile.
	 */
	public IsoCardSelector(CardFilePath path) {
	}

	/**
	 * Selects path on the channel unless it is the one selected last; secureChannel may be null,
	 * and this stand-in always selects in plain.
	 */
	public void selectFile(CardChannel channel, Object secureChannel, CardFilePath path) throws CardServiceObjectNotAvailableException, CardServiceUnexpectedStatusWordException, CardTerminalException {
		if (path.equals(selected))
			return;
		if (!path.isAID())
			throw new CardServiceObjectNotAvailableException("Only AID paths are selected: " + path);
		byte[] aid = HexString.parseHexString(path.toString().substring(1));
		CommandAPDU capdu = new CommandAPDU(5 + aid.length);
		capdu.append(new byte[] { 0x00, IsoConstants.INS_SELECT_FILE, 0x04, 0x0C, (byte) aid.length });
		capdu.append(aid);
		ResponseAPDU rsp = channel.sendCommandAPDU(capdu);
		if (rsp.sw() == 0x6A82)
			throw new CardServiceObjectNotAvailableException("Application not found: " + path);
		if (rsp.sw() != 0x9000)
			throw new CardServiceUnexpectedStatusWordException("SELECT " + path, rsp.sw());
		selected = path;
		channel.setState(this);
	}
}
