// Stand-in for CardContact's OpenCard extensions, which no registry serves: only the members this project calls.
package de.cardcontact.opencard.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * ISO 7816-4 secure messaging: commands go out with DO87 (the data, padded and encrypted), DO97
 * (Le) and DO8E (the MAC); responses come back with DO87, DO99 (the status word) and DO8E, which
 * is checked before the data is decrypted. The send sequence counter goes up before each command
 * and each response and leads every MAC. Keys of algorithm "AES" take AES-CBC and CMAC with a
 * 16-byte counter; others take two-key 3DES-CBC and the ISO 9797-1 algorithm 3 MAC with an 8-byte
 * counter.
 */
public class IsoSecureChannel {

	public enum SSCPolicyEnum {
		/** The IV is iv, or zeros when it is not set. */
		SYNC,
		/** The IV is the send sequence counter encrypted with the encryption key. */
		SYNC_AND_ENCRYPT
	}

	private static final Provider BC = new BouncyCastleProvider();

	protected byte[] iv;
	private SecretKey encKey;
	private SecretKey macKey;
	protected byte[] ssc;
	private SSCPolicyEnum policy = SSCPolicyEnum.SYNC;

	public void setEncKey(SecretKey encKey) {
		this.encKey = encKey;
	}

	public void setMacKey(SecretKey macKey) {
		this.macKey = macKey;
	}

	public void setMACSendSequenceCounter(byte[] ssc) {
		this.ssc = ssc == null ? null : ssc.clone();
	}

	public void setSendSequenceCounterPolicy(SSCPolicyEnum policy) {
		this.policy = policy;
	}

	/**
	 * usageQualifier is not looked at: every command is encrypted and MACed.
	 */
	public CommandAPDU wrap(CommandAPDU capdu, int usageQualifier) throws CardTerminalException {
		byte[][] command = parseCommand(capdu.getBytes());
		byte[] header = command[0];
		header[0] |= 0x0C;
		incrementSSC();
		ByteArrayOutputStream dos = new ByteArrayOutputStream();
		if (command[1].length > 0)
			dos.writeBytes(tlv(0x87, concat(new byte[] { 0x01 }, cipher(Cipher.ENCRYPT_MODE, pad(command[1])))));
		if (command[2] != null)
			dos.writeBytes(tlv(0x97, command[2]));
		dos.writeBytes(tlv(0x8E, commandMac(header, dos.toByteArray())));
		byte[] body = dos.toByteArray();
		boolean extended = body.length > 255;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(header);
		out.writeBytes(extended ? new byte[] { 0, (byte) (body.length >> 8), (byte) body.length } : new byte[] { (byte) body.length });
		out.writeBytes(body);
		out.writeBytes(extended ? new byte[2] : new byte[1]);
		return new CommandAPDU(out.toByteArray());
	}

	public ResponseAPDU unwrap(ResponseAPDU rapdu, int usageQualifier) throws CardTerminalException {
		byte[] data = rapdu.data();
		Map<Integer, byte[]> dos = parseDOs(data);
		byte[] mac = dos.get(0x8E);
		if (mac == null)
			throw new CardTerminalException("Secure messaging: response without DO8E");
		incrementSSC();
		byte[] macInput = Arrays.copyOf(data, data.length - mac.length - 2);
		if (!Arrays.equals(mac, responseMac(macInput)))
			throw new CardTerminalException("Secure messaging: wrong MAC in response");
		byte[] plain = dos.containsKey(0x87) ? unpad(cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(dos.get(0x87), 1, dos.get(0x87).length))) : new byte[0];
		byte[] sw = dos.containsKey(0x99) ? dos.get(0x99) : new byte[] { rapdu.sw1(), rapdu.sw2() };
		return new ResponseAPDU(concat(plain, sw));
	}

	/**
	 * Header, data (empty when there is none) and the Le bytes (null when there are none) of a
	 * command APDU, short or extended.
	 */
	protected static byte[][] parseCommand(byte[] apdu) {
		byte[] header = Arrays.copyOf(apdu, 4);
		byte[] data = new byte[0];
		byte[] le = null;
		if (apdu.length == 5) {
			le = new byte[] { apdu[4] };
		} else if (apdu.length > 5 && apdu[4] != 0) {
			int lc = apdu[4] & 0xFF;
			data = Arrays.copyOfRange(apdu, 5, 5 + lc);
			if (apdu.length > 5 + lc)
				le = new byte[] { apdu[apdu.length - 1] };
		} else if (apdu.length == 7) {
			le = Arrays.copyOfRange(apdu, 5, 7);
		} else if (apdu.length > 7) {
			int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
			data = Arrays.copyOfRange(apdu, 7, 7 + lc);
			if (apdu.length > 7 + lc)
				le = Arrays.copyOfRange(apdu, apdu.length - 2, apdu.length);
		}
		return new byte[][] { header, data, le };
	}

	/**
	 * The data objects of a secure messaging body by tag, in their order.
	 */
	protected static Map<Integer, byte[]> parseDOs(byte[] body) throws CardTerminalException {
		Map<Integer, byte[]> dos = new LinkedHashMap<Integer, byte[]>();
		int i = 0;
		try {
			while (i < body.length) {
				int tag = body[i++] & 0xFF;
				int length = body[i++] & 0xFF;
				if (length > 0x80) {
					int count = length & 0x7F;
					length = 0;
					while (count-- > 0)
						length = (length << 8) | (body[i++] & 0xFF);
				}
				dos.put(tag, Arrays.copyOfRange(body, i, i + length));
				i += length;
			}
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			throw new CardTerminalException("Secure messaging: malformed data objects");
		}
		return dos;
	}

	protected static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(tag);
		if (value.length > 0xFF) {
			bos.writeBytes(new byte[] { (byte) 0x82, (byte) (value.length >> 8), (byte) value.length });
		} else {
			if (value.length > 0x7F)
				bos.write(0x81);
			bos.write(value.length);
		}
		bos.writeBytes(value);
		return bos.toByteArray();
	}

	protected static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (byte[] part : parts)
			bos.writeBytes(part);
		return bos.toByteArray();
	}

	private boolean isAES() {
		return "AES".equals(encKey.getAlgorithm());
	}

	private int blockSize() {
		return isAES() ? 16 : 8;
	}

	protected void incrementSSC() {
		for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--)
			;
	}

	/**
	 * ISO 7816-4 padding: 80, then zeros up to the next block.
	 */
	protected byte[] pad(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / blockSize() + 1) * blockSize());
		padded[data.length] = (byte) 0x80;
		return padded;
	}

	protected static byte[] unpad(byte[] padded) throws CardTerminalException {
		int i = padded.length - 1;
		while (i >= 0 && padded[i] == 0)
			i--;
		if (i < 0 || padded[i] != (byte) 0x80)
			throw new CardTerminalException("Secure messaging: wrong padding");
		return Arrays.copyOf(padded, i);
	}

	protected byte[] cipher(int mode, byte[] data) throws CardTerminalException {
		try {
			String algorithm = isAES() ? "AES" : "DESede";
			byte[] ivBytes = iv != null ? iv : new byte[blockSize()];
			if (policy == SSCPolicyEnum.SYNC_AND_ENCRYPT) {
				Cipher ecb = Cipher.getInstance(algorithm + "/ECB/NoPadding", BC);
				ecb.init(Cipher.ENCRYPT_MODE, encKey);
				ivBytes = ecb.doFinal(ssc);
			}
			Cipher cbc = Cipher.getInstance(algorithm + "/CBC/NoPadding", BC);
			cbc.init(mode, encKey, new IvParameterSpec(ivBytes));
			return cbc.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CardTerminalException("Secure messaging: " + e);
		}
	}

	/**
	 * The MAC of a command: over the counter, the padded header and, when there are any, the padded
	 * data objects before DO8E.
	 */
	protected byte[] commandMac(byte[] header, byte[] dos) throws CardTerminalException {
		return mac(concat(ssc, pad(header), dos.length > 0 ? pad(dos) : new byte[0]));
	}

	/**
	 * The MAC of a response: over the counter and the padded data objects before DO8E.
	 */
	protected byte[] responseMac(byte[] dos) throws CardTerminalException {
		return mac(concat(ssc, pad(dos)));
	}

	/**
	 * The first 8 bytes of the MAC over data, which the caller has padded.
	 */
	protected byte[] mac(byte[] data) throws CardTerminalException {
		try {
			Mac mac = Mac.getInstance(isAES() ? "AESCMAC" : "ISO9797ALG3MAC", BC);
			mac.init(macKey);
			return Arrays.copyOf(mac.doFinal(data), 8);
		} catch (GeneralSecurityException e) {
			throw new CardTerminalException("Secure messaging: " + e);
		}
	}
}
