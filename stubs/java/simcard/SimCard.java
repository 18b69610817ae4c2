// Stand-in for the card (a device): answers the commands this project sends, from the state in its card file.
package simcard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.terminal.CardTerminalException;
import opencard.core.util.HexString;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * The card file is a properties file:
 * <ul>
 * <li>df.PATH marks a dedicated file, ef.PATH holds an elementary file's content in hex; a PATH is
 * 3F00 or an application's AID, then /FID for each level below;</li>
 * <li>active.PATH=false marks a file as deactivated until ACTIVATE FILE;</li>
 * <li>pin.AID.REF and tries.AID.REF hold a PIN of the application and the tries it has left;</li>
 * <li>iasecc.kenc and iasecc.kmac hold the keys of the IAS-ECC device authentication; EF.SN
 * (3F00/D003) holds the serial number at offset 2;</li>
 * <li>pace.password.REF holds the PACE password of reference 01 (MRZ) or 02 (CAN), pace.curve
 * the curve of the domain parameters that EF.CardAccess names; ca.key the chip's private key for
 * chip authentication mapping, whose public key EF.CardSecurity holds.</li>
 * </ul>
 * What the card changes is written back. The selection, the verified PINs and the secure
 * messaging session last until the next reset.
 */
class SimCard {

	private static final int MAX_TRIES = 3;
	private static final String MF = "3F00";
	private static final SecureRandom random = new SecureRandom();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final Path file;
	private final Properties state = new Properties();

	private String currentDF = MF;
	private String currentFile = MF;
	private byte[] challenge;
	private CardSecureChannel sm;

	private byte[] paceOid;
	private byte[] pacePassword;
	private byte[] paceNonce;
	private BigInteger paceSecret;
	private BigInteger mapSecret;
	private ECPoint mappedGenerator;
	private ECPoint terminalKey;
	private ECPoint cardKey;
	private SecretKey paceEnc;
	private SecretKey paceMac;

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

	/**
	 * In this stub no command checks a file's access conditions, so reads, updates and ACTIVATE
	 * FILE pass without a verified PIN or secure messaging. A card enforces each file's security
	 * attributes.
	 */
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
			// Here P1 bit 8 is taken as part of the offset. In ISO 7816-4 a set bit 8 means P1
			// holds a short EF identifier and P2 the offset.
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
			return manageSecurityEnvironment(data);
		case 0x84:
			challenge = new byte[ne];
			random.nextBytes(challenge);
			return CardSecureChannel.join(challenge, sw(0x9000));
		case 0x82:
			return mutualAuthenticate(data);
		case 0x86:
			return generalAuthenticate(data);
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
		// Only the status word comes back, whatever P2 asks for, where a card returns the FCI, FCP
		// or FMD that P2 names.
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
		// In this stub a write past the end makes the file longer; a card keeps an elementary
		// file's size and rejects such a write.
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
		sm = new CardSecureChannel(new SecretKeySpec(kdf(kSeed, 1, 16), "DESede"), new SecretKeySpec(kdf(kSeed, 2, 16), "DESede"), ssc);
		return CardSecureChannel.join(eicc, auth.macOf(eicc), sw(0x9000));
	}

	/**
	 * MSE SET AT: an object identifier in DO80 (more than the IAS-ECC algorithm byte) starts PACE
	 * with the password that DO83 names.
	 */
	private byte[] manageSecurityEnvironment(byte[] data) throws CardTerminalException {
		Map<Integer, byte[]> dos = CardSecureChannel.dataObjects(data);
		paceOid = null;
		if (!dos.containsKey(0x80) || dos.get(0x80).length == 1)
			return sw(0x9000);
		String password = state.getProperty("pace.password." + HexString.hexify(dos.get(0x83)));
		if (password == null)
			return sw(0x6A88);
		paceOid = dos.get(0x80);
		pacePassword = password.getBytes();
		paceNonce = null;
		return sw(0x9000);
	}

	/**
	 * PACE with generic mapping on an elliptic curve, the four steps as their data objects tell:
	 * the encrypted nonce, the mapping, the key agreement, then the tokens; after them the card
	 * speaks AES secure messaging with the keys both sides derived.
	 */
	private byte[] generalAuthenticate(byte[] data) throws CardTerminalException {
		try {
			// The chaining bit of CLA is not checked here; in PACE the first three steps carry it
			// and the last does not.
			Map<Integer, byte[]> dos = CardSecureChannel.dataObjects(CardSecureChannel.dataObjects(data).get(0x7C));
			ECParameterSpec curve = ECNamedCurveTable.getParameterSpec(state.getProperty("pace.curve"));
			if (paceOid == null)
				return sw(0x6985);
			if (dos.isEmpty()) {
				paceNonce = new byte[16];
				random.nextBytes(paceNonce);
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", BC);
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(paceKdf(pacePassword, 3), "AES"));
				return paceResponse(0x80, cipher.doFinal(paceNonce));
			}
			if (dos.containsKey(0x81) && paceNonce != null) {
				paceSecret = scalar(curve);
				mapSecret = paceSecret;
				ECPoint shared = curve.getCurve().decodePoint(dos.get(0x81)).multiply(paceSecret);
				mappedGenerator = curve.getG().multiply(new BigInteger(1, paceNonce)).add(shared).normalize();
				return paceResponse(0x82, curve.getG().multiply(paceSecret).getEncoded(false));
			}
			if (dos.containsKey(0x83) && mappedGenerator != null) {
				paceSecret = scalar(curve);
				terminalKey = curve.getCurve().decodePoint(dos.get(0x83));
				cardKey = mappedGenerator.multiply(paceSecret).normalize();
				byte[] secret = terminalKey.multiply(paceSecret).normalize().getAffineXCoord().getEncoded();
				paceEnc = new SecretKeySpec(paceKdf(secret, 1), "AES");
				paceMac = new SecretKeySpec(paceKdf(secret, 2), "AES");
				return paceResponse(0x84, cardKey.getEncoded(false));
			}
			if (dos.containsKey(0x85) && cardKey != null) {
				mappedGenerator = null;
				if (!Arrays.equals(dos.get(0x85), paceToken(cardKey))) {
					cardKey = null;
					return sw(0x6300);
				}
				byte[] tokens = CardSecureChannel.dataObject(0x86, paceToken(terminalKey));
				if (paceOid[paceOid.length - 2] == 6)
					tokens = CardSecureChannel.join(tokens, CardSecureChannel.dataObject(0x8A, chipAuthenticationData(curve)));
				byte[] response = CardSecureChannel.join(CardSecureChannel.dataObject(0x7C, tokens), sw(0x9000));
				sm = new CardSecureChannel(paceEnc, paceMac, new byte[16]);
				return response;
			}
			return sw(0x6A80);
		} catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
			return sw(0x6A80);
		}
	}

	private static byte[] paceResponse(int tag, byte[] value) {
		return CardSecureChannel.join(CardSecureChannel.dataObject(0x7C, CardSecureChannel.dataObject(tag, value)), sw(0x9000));
	}

	/**
	 * Chip authentication mapping: CA_ICC, the mapping key divided by the chip's static key in
	 * ca.key, padded and encrypted with K_Enc, the IV being the encrypted block of all ones.
	 */
	private byte[] chipAuthenticationData(ECParameterSpec curve) throws GeneralSecurityException {
		BigInteger ca = mapSecret.multiply(new BigInteger(state.getProperty("ca.key"), 16).modInverse(curve.getN())).mod(curve.getN());
		byte[] plain = CardSecureChannel.join(BigIntegers.asUnsignedByteArray(32, ca), new byte[] { (byte) 0x80 });
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", BC);
		cipher.init(Cipher.ENCRYPT_MODE, paceEnc);
		byte[] iv = cipher.doFinal(HexString.parseHexString("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
		cipher = Cipher.getInstance("AES/CBC/NoPadding", BC);
		cipher.init(Cipher.ENCRYPT_MODE, paceEnc, new IvParameterSpec(iv));
		return cipher.doFinal(Arrays.copyOf(plain, 48));
	}

	private static BigInteger scalar(ECParameterSpec curve) {
		return new BigInteger(curve.getN().bitLength() + 64, random).mod(curve.getN().subtract(BigInteger.ONE)).add(BigInteger.ONE);
	}

	/**
	 * The PACE key of counter c from a shared secret, as long as the last byte of the object
	 * identifier asks for.
	 */
	private byte[] paceKdf(byte[] secret, int c) throws CardTerminalException {
		return kdf(secret, c, paceOid[paceOid.length - 1] == 2 ? 16 : paceOid[paceOid.length - 1] == 3 ? 24 : 32);
	}

	/**
	 * The authentication token over the other side's key: the first 8 bytes of the CMAC of 7F49
	 * holding the object identifier and the point.
	 */
	private byte[] paceToken(ECPoint key) throws GeneralSecurityException {
		byte[] body = CardSecureChannel.join(CardSecureChannel.dataObject(0x06, paceOid), CardSecureChannel.dataObject(0x86, key.getEncoded(false)));
		Mac mac = Mac.getInstance("AESCMAC", BC);
		mac.init(paceMac);
		return Arrays.copyOf(mac.doFinal(CardSecureChannel.join(new byte[] { 0x7F, 0x49, (byte) body.length }, body)), 8);
	}

	/**
	 * The first keyLength bytes of the hash of secret and the 32-bit counter c: SHA-1 for 16 bytes,
	 * SHA-256 for more. IAS-ECC and PACE derive their keys alike.
	 */
	private static byte[] kdf(byte[] secret, int c, int keyLength) throws CardTerminalException {
		try {
			MessageDigest digest = MessageDigest.getInstance(keyLength == 16 ? "SHA-1" : "SHA-256");
			return Arrays.copyOf(digest.digest(CardSecureChannel.join(secret, new byte[] { 0, 0, 0, (byte) c })), keyLength);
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
