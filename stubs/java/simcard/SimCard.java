// Stand-in for the card (a device): answers the commands this project sends, from the state in its card file.
package simcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.HexString;

/**
 * The card file is a properties file:
 * <ul>
 * <li>df.PATH marks a dedicated file, ef.PATH holds an elementary file's content in hex; a PATH is
 * 3F00 or an application's AID, then /FID for each level below;</li>
 * <li>active.PATH=false marks a file as deactivated until ACTIVATE FILE;</li>
 * <li>pin.AID.REF and tries.AID.REF hold a PIN of the application and the tries it has left;</li>
 * <li>iasecc.kenc and iasecc.kmac hold the keys of the IAS-ECC device authentication; EF.SN
 * (3F00/D003) holds the serial number at offset 2.</li>
 * </ul>
 * What the card changes is written back. The selection, the verified PINs and the secure
 * messaging session last until the next reset.
 */
class SimCard {

	private static final int MAX_TRIES = 3;
	private static final String MF = "3F00";
	private static final SecureRandom random = new SecureRandom();

	private final Path file;
	private final Properties state = new Properties();

	private String currentDF = MF;
	private String currentFile = MF;
	private byte[] challenge;
	private CardSecureChannel sm;

	SimCard(Path file) throws CardTerminalException {
		this.file = file;
		try (InputStream in = Files.newInputStream(file)) {
			state.load(in);
		} catch (IOException e) {
			throw new CardTerminalException("Cannot read card file " + file + ": " + e.getMessage());
		}
	}

	/**
	 * A command with CLA bit 0C set is secure messaging: it is unwrapped and its response wrapped.
	 * A plain command ends the secure messaging session.
	 */
	byte[] process(byte[] apdu) throws CardTerminalException {
		if ((apdu[0] & 0x0C) != 0x0C) {
			sm = null;
			return execute(apdu);
		}
		byte[] plain = sm == null ? null : sm.unwrapCommand(apdu);
		if (plain == null) {
			sm = null;
			return sw(0x6988);
		}
		return sm.wrapResponse(execute(plain));
	}

	private byte[] execute(byte[] apdu) throws CardTerminalException {
		byte[][] command = CardSecureChannel.parse(apdu);
		int p1 = command[0][2] & 0xFF;
		int p2 = command[0][3] & 0xFF;
		byte[] data = command[1];
		byte[] le = command[2];
		int ne = le == null ? 0 : (int) Long.parseLong(HexString.hexify(le), 16);
		if (le != null && ne == 0)
			ne = le.length == 1 ? 256 : 65536;
		switch (command[0][1] & 0xFF) {
		case 0xA4:
			return select(p1, data);
		case 0xB0:
			return readBinary((p1 << 8) | p2, ne);
		case 0xD6:
			return updateBinary((p1 << 8) | p2, data);
		case 0x20:
			return verify(p2, data);
		case 0x2C:
			return resetRetryCounter(p1, p2, data);
		case 0x44:
			state.remove("active." + currentFile);
			save();
			return sw(0x9000);
		case 0x22:
			return sw(0x9000);
		case 0x84:
			challenge = new byte[ne];
			random.nextBytes(challenge);
			return CardSecureChannel.join(challenge, sw(0x9000));
		case 0x82:
			return mutualAuthenticate(data);
		default:
			return sw(0x6D00);
		}
	}

	private byte[] select(int p1, byte[] data) {
		String id = HexString.hexify(data);
		String target;
		if (p1 == 0x04 || (p1 == 0x00 && id.equals(MF)))
			target = id;
		else if (p1 == 0x00 || p1 == 0x01 || p1 == 0x02)
			target = currentDF + "/" + id;
		else
			return sw(0x6A86);
		boolean isDF = state.containsKey("df." + target);
		if (!(isDF || state.containsKey("ef." + target)) || (p1 == 0x01 && !isDF) || (p1 == 0x02 && isDF))
			return sw(0x6A82);
		currentFile = target;
		if (isDF)
			currentDF = target;
		return sw("false".equals(state.getProperty("active." + target)) ? 0x6283 : 0x9000);
	}

	private byte[] content() {
		return HexString.parseHexString(state.getProperty("ef." + currentFile, ""));
	}

	private byte[] readBinary(int offset, int ne) {
		if (!state.containsKey("ef." + currentFile))
			return sw(0x6986);
		byte[] content = content();
		if (offset >= content.length)
			return sw(0x6B00);
		return CardSecureChannel.join(Arrays.copyOfRange(content, offset, Math.min(content.length, offset + ne)), sw(0x9000));
	}

	private byte[] updateBinary(int offset, byte[] data) throws CardTerminalException {
		if (!state.containsKey("ef." + currentFile))
			return sw(0x6986);
		byte[] content = content();
		content = Arrays.copyOf(content, Math.max(content.length, offset + data.length));
		System.arraycopy(data, 0, content, offset, data.length);
		state.setProperty("ef." + currentFile, HexString.hexify(content));
		save();
		return sw(0x9000);
	}

	/**
	 * The PIN references are kept per application, the one the selected dedicated file lies in.
	 */
	private String pinKey(int reference) {
		return currentDF.split("/")[0] + "." + String.format("%02X", reference);
	}

	private byte[] verify(int reference, byte[] pin) throws CardTerminalException {
		String key = pinKey(reference);
		if (!state.containsKey("pin." + key))
			return sw(0x6A88);
		int tries = Integer.parseInt(state.getProperty("tries." + key));
		if (tries == 0)
			return sw(0x6983);
		if (pin.length == 0)
			return sw(0x63C0 | tries);
		if (Arrays.equals(pin, state.getProperty("pin." + key).getBytes())) {
			tries = MAX_TRIES;
		} else {
			tries--;
		}
		state.setProperty("tries." + key, Integer.toString(tries));
		save();
		return sw(tries == MAX_TRIES ? 0x9000 : 0x63C0 | tries);
	}

	/**
	 * P1 02: the data is the new PIN, and its tries start over.
	 */
	private byte[] resetRetryCounter(int p1, int reference, byte[] newPin) throws CardTerminalException {
		String key = pinKey(reference);
		if (p1 != 0x02)
			return sw(0x6A86);
		if (!state.containsKey("pin." + key))
			return sw(0x6A88);
		state.setProperty("pin." + key, new String(newPin));
		state.setProperty("tries." + key, Integer.toString(MAX_TRIES));
		save();
		return sw(0x9000);
	}

	/**
	 * IAS-ECC device authentication: checks the terminal's MAC, RND.ICC and the serial number, and
	 * answers with the card's key half; both halves give the secure messaging keys and counter.
	 */
	private byte[] mutualAuthenticate(byte[] data) throws CardTerminalException {
		if (challenge == null || data.length != 72)
			return sw(0x6985);
		CardSecureChannel auth = new CardSecureChannel(desKey(state.getProperty("iasecc.kenc")), desKey(state.getProperty("iasecc.kmac")), null);
		byte[] eifd = Arrays.copyOf(data, 64);
		byte[] serial = Arrays.copyOfRange(HexString.parseHexString(state.getProperty("ef." + MF + "/D003")), 2, 10);
		byte[] plain = auth.decrypt(eifd);
		byte[] rndIcc = challenge;
		challenge = null;
		if (!Arrays.equals(auth.macOf(eifd), Arrays.copyOfRange(data, 64, 72)) || !Arrays.equals(rndIcc, Arrays.copyOfRange(plain, 16, 24))
				|| !Arrays.equals(serial, Arrays.copyOfRange(plain, 24, 32)))
			return sw(0x6300);
		byte[] kIcc = new byte[32];
		random.nextBytes(kIcc);
		byte[] eicc = auth.encrypt(CardSecureChannel.join(rndIcc, serial, Arrays.copyOf(plain, 16), kIcc));
		byte[] kSeed = new byte[32];
		for (int i = 0; i < 32; i++)
			kSeed[i] = (byte) (kIcc[i] ^ plain[32 + i]);
		byte[] ssc = CardSecureChannel.join(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(plain, 4, 8));
		sm = new CardSecureChannel(desKey(sessionKey(kSeed, 1)), desKey(sessionKey(kSeed, 2)), ssc);
		return CardSecureChannel.join(eicc, auth.macOf(eicc), sw(0x9000));
	}

	private static String sessionKey(byte[] kSeed, int counter) throws CardTerminalException {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(CardSecureChannel.join(kSeed, new byte[] { 0, 0, 0, (byte) counter }));
			return HexString.hexify(Arrays.copyOf(digest, 16));
		} catch (GeneralSecurityException e) {
			throw new CardTerminalException(e.toString());
		}
	}

	private static SecretKey desKey(String hex) {
		return new SecretKeySpec(HexString.parseHexString(hex), "DESede");
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private void save() throws CardTerminalException {
		try (OutputStream out = Files.newOutputStream(file)) {
			state.store(out, "Simulated card");
		} catch (IOException e) {
			throw new CardTerminalException("Cannot write card file " + file + ": " + e.getMessage());
		}
	}
}
