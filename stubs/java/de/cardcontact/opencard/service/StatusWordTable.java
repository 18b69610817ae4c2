// Stand-in for CardContact's OpenCard extensions, which no registry serves: only the members this project calls.
package de.cardcontact.opencard.service;

/**
 * Texts for the ISO 7816-4 status words, each after the status word in hex.
 */
public class StatusWordTable {

	public static String StringForSW(int sw) {
		String text;
		if ((sw & 0xFFF0) == 0x63C0) {
			text = "Verification failed, " + (sw & 0x0F) + " tries left";
		} else {
			switch (sw) {
			case 0x9000: text = "Normal processing"; break;
			case 0x6282: text = "End of file reached before reading Ne bytes"; break;
			case 0x6283: text = "Selected file deactivated"; break;
			case 0x6300: text = "Authentication failed"; break;
			case 0x6700: text = "Wrong length"; break;
			case 0x6882: text = "Secure messaging not supported"; break;
			case 0x6982: text = "Security status not satisfied"; break;
			case 0x6983: text = "Authentication method blocked"; break;
			case 0x6985: text = "Conditions of use not satisfied"; break;
			case 0x6988: text = "Incorrect secure messaging data objects"; break;
			case 0x6A80: text = "Incorrect parameters in the command data field"; break;
			case 0x6A82: text = "File or application not found"; break;
			case 0x6A86: text = "Incorrect parameters P1-P2"; break;
			case 0x6A88: text = "Referenced data not found"; break;
			case 0x6B00: text = "Wrong parameters P1-P2"; break;
			case 0x6D00: text = "Instruction code not supported"; break;
			case 0x6E00: text = "Class not supported"; break;
			default: text = "Unknown status word";
			}
		}
		return String.format("%04X: %s", sw, text);
	}
}
