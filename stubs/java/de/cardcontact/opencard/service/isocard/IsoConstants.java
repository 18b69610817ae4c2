// Stand-in for CardContact's OpenCard extensions, which no registry serves: only the members this project calls.
package de.cardcontact.opencard.service.isocard;

/**
 * Instruction bytes of ISO 7816-4.
 */
public interface IsoConstants {

	public static final byte INS_SELECT_FILE = (byte) 0xA4;
}
