package de.zaltevik.mw.egov.ifc;

import de.cardcontact.opencard.service.isocard.IsoConstants;
import de.zaltevik.mw.protocol.container.PACEInfo;

import java.io.IOException;

import opencard.core.service.CardChannel;

/**
 * Card operations on files, PINs and the applet; authenticate runs PACE with a password of the
 * kind keyIdentifier names ("can", "pin", "puk", else the MRZ) and returns the resulting PACEInfo.
 */
public interface EgovCardServiceInterface extends IsoConstants {

	public abstract void useExtendedLengthAPDUs(boolean useExtended);

	public abstract byte[] readDataGroup(byte[] pFileID)
			throws EgovException;

	/**
	 * Variant that reads over the given channel.
	 */
	public abstract byte[] readDataGroup(CardChannel pChannel,
			byte[] pFileID) throws EgovException;

	public abstract void writeDataGroup(byte[] pFileID, byte[] pData)
			throws EgovException;

	/**
	 * pID selects the PIN, for example one of the PIN numbers in ConstantsMF.
	 */
	public abstract boolean verify(byte[] pPin, byte pID)
			throws EgovException;

	public abstract boolean selectApplet() throws EgovException;

	public abstract void release() throws EgovException;

	public abstract PACEInfo authenticate(String password, String keyIdentifier)
			throws IOException;

}
