// Stand-in for the card (a device): the card's side of secure messaging, on the stand-in's IsoSecureChannel.
package simcard;

import de.cardcontact.opencard.security.IsoSecureChannel;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import opencard.core.terminal.CardTerminalException;

/**
 * Unwraps the commands the terminal wrapped and wraps the card's responses, with the same keys and
 * counter.
 */
class CardSecureChannel extends IsoSecureChannel {

	CardSecureChannel(SecretKey encKey, SecretKey macKey, byte[] ssc) {
		setEncKey(encKey);
		setMacKey(macKey);
		setMACSendSequenceCounter(ssc);
		if ("AES".equals(encKey.getAlgorithm()))
			setSendSequenceCounterPolicy(SSCPolicyEnum.SYNC_AND_ENCRYPT);
	}

	static byte[][] parse(byte[] apdu) {
		return parseCommand(apdu);
	}

	static byte[] join(byte[]... parts) {
		return concat(parts);
	}

	static Map<Integer, byte[]> dataObjects(byte[] body) throws CardTerminalException {
		return parseDOs(body);
	}

	static byte[] dataObject(int tag, byte[] value) {
		return tlv(tag, value);
	}

	byte[] encrypt(byte[] blocks) throws CardTerminalException {
		return cipher(Cipher.ENCRYPT_MODE, blocks);
	}

	byte[] decrypt(byte[] blocks) throws CardTerminalException {
		return cipher(Cipher.DECRYPT_MODE, blocks);
	}

	/**
	 * The MAC over data after padding.
	 */
	byte[] macOf(byte[] data) throws CardTerminalException {
		return mac(pad(data));
	}

	/**
	 * The plain command, or null when it has no MAC or a wrong one.
	 */
	byte[] unwrapCommand(byte[] apdu) throws CardTerminalException {
		byte[][] command = parseCommand(apdu);
		Map<Integer, byte[]> dos = parseDOs(command[1]);
		byte[] mac = dos.get(0x8E);
		if (mac == null)
			return null;
		incrementSSC();
		byte[] macedDOs = Arrays.copyOf(command[1], command[1].length - mac.length - 2);
		if (!Arrays.equals(mac, commandMac(command[0], macedDOs)))
			return null;
		byte[] header = command[0];
		header[0] &= ~0x0C;
		byte[] data = dos.containsKey(0x87) ? unpad(decrypt(Arrays.copyOfRange(dos.get(0x87), 1, dos.get(0x87).length))) : new byte[0];
		byte[] le = dos.get(0x97);
		boolean extended = data.length > 255 || (le != null && le.length == 2);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.writeBytes(header);
		if (extended)
			bos.write(0);
		if (data.length > 0) {
			if (extended)
				bos.write(data.length >> 8);
			bos.write(data.length);
			bos.writeBytes(data);
		}
		if (le != null)
			bos.writeBytes(le);
		return bos.toByteArray();
	}

	byte[] wrapResponse(byte[] response) throws CardTerminalException {
		incrementSSC();
		byte[] sw = Arrays.copyOfRange(response, response.length - 2, response.length);
		byte[] data = Arrays.copyOf(response, response.length - 2);
		byte[] dos = concat(data.length > 0 ? tlv(0x87, concat(new byte[] { 0x01 }, encrypt(pad(data)))) : new byte[0], tlv(0x99, sw));
		return concat(dos, tlv(0x8E, responseMac(dos)), sw);
	}
}
