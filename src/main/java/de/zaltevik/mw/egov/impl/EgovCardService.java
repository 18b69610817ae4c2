/*
 * Drives an ISO 7816 smart-card applet over an OpenCard channel: it selects the applet and its
 * files, reads and writes them in chunks, verifies PINs, and runs PACE elliptic-curve key
 * agreement to open a secure channel. Each public entry point allocates the card channel, selects
 * the applet through establishAppletConnection, hands the channel to a worker overload, and
 * releases the channel in a finally block. PACE reads EF.CardAccess for the protocol OID and curve
 * ID and derives the password key. It then sends MSE:Set AT and four General Authenticate steps,
 * derives session keys and opens the MBSecureChannel singleton. Last, it checks the card's token
 * and, for CAM, the chip key from EF.CardSecurity. Instances share the static SelectedApplet name
 * and that singleton; the useExtendedLengthAPDUs flag changes the Le of every READ BINARY.
 */
package de.zaltevik.mw.egov.impl;

import de.cardcontact.opencard.service.CardServiceUnexpectedStatusWordException;
import de.cardcontact.opencard.service.isocard.IsoCardSelector;
import de.zaltevik.mw.egov.ifc.ConstantsMF;
import de.zaltevik.mw.egov.ifc.DataGroup;
import de.zaltevik.mw.egov.ifc.EgovCardServiceInterface;
import de.zaltevik.mw.egov.ifc.EgovException;
import de.zaltevik.mw.protocol.container.PACEInfo;
import de.zaltevik.mw.protocol.util.PaceUtil;
import de.zaltevik.mw.util.ISOCommandAPDU;
import de.zaltevik.mw.util.MWUtil;
import de.zaltevik.mw.util.OIDTable;
import de.zaltevik.mw.util.SelectedApplet;
import de.zaltevik.mw.util.securechannel.MBSecureChannel;
import de.zaltevik.mw.util.securechannel.SecureChannelProtocol;
import de.zaltevik.mw.util.tlv.TLVTree;
import de.zaltevik.mw.util.tlv.TLVUtil;
import de.zaltevik.mw.util.tlv.ToolsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.service.CHVDialog;
import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.InvalidCardChannelException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.core.util.Tracer;
import opencard.opt.iso.fs.CardFilePath;
import opencard.opt.service.CardServiceObjectNotAvailableException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1SetParser;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;

public class EgovCardService extends CardService implements
		EgovCardServiceInterface {
	private static final int MAX_WRITE_BUF_LEN = 200;
	private byte[] pin = new byte[] { 0x01, 0x02, 0x03, 0x04 };
	/**
	 * When true, readSelectedDG appends two more Le bytes to make an extended-length READ BINARY,
	 * and read errors add a hint to retry without them.
	 */
	private boolean useExtendedLengthAPDUs = false;
	/**
	 * Shared by all instances; readDataGroup is the one method here that logs to it.
	 */
	private static Tracer ctracer =  new Tracer(EgovCardService.class);

	/**
	 * Registers the BouncyCastle provider, which the cipher and key-pair code below relies on, and
	 * selects the applet once. Security.addProvider returns -1 without adding anything when a
	 * provider of that name is already installed, so building several services does not stack
	 * providers.
	 */
	public EgovCardService() {
		BouncyCastleProvider bcprovider = new BouncyCastleProvider();
		Security.addProvider(bcprovider);
		establishAppletConnection();

	}

	@Override
	public void useExtendedLengthAPDUs(boolean useExtended) {
		this.useExtendedLengthAPDUs = useExtended;
	}

	/**
	 * Convenience overload that owns the channel for one read; the finally block releases it even
	 * when the worker throws.
	 */
	@Override
	public byte[] readDataGroup(byte[] fid) throws EgovException {
		allocateCardChannel();
		try {
			CardChannel cc = establishAppletConnection();
			return readDataGroup(cc, fid);
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * SELECT with P1 02 picks an elementary file by its identifier under the current DF, and P2 00
	 * asks for the FCI. READ BINARY then runs from offset 0 and keeps reading while the card
	 * answers 9000 with at least 223 bytes; a shorter chunk counts as the last one. If the card
	 * returns 223 bytes per read, a 500-byte file is read at offsets 0, 223 and 446, and the final
	 * 54 bytes end the loop.
	 */
	@Override
	public byte[] readDataGroup(CardChannel cc, byte[] fid) throws EgovException {
		try {
			CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xA4,
					(byte) 0x02, (byte) 0x00, fid);
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000) {
				throw new EgovException(rsp.sw());
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int offset = 0;
			rsp = readSelectedDG(cc, offset);
			// With extended Le, status 6700 means the card or reader rejected the length, so this
			// case gets its own message instead of the generic one.
			if (useExtendedLengthAPDUs) {
				if (rsp.sw() == 0x6700) {
					throw new EgovException(
							"Wrong Length. Extended Length probably not supported.");
				}
			}
			// Throws only if the status is none of 9000, 6282 and 6B00 and no data came back; a
			// response that has data is kept whatever its status.
			if (rsp.sw() != 0x9000 && rsp.sw() != 0x6282 && rsp.sw() != 0x6B00 && rsp.data() == null) {
				ctracer.error("[readDataGroup]", "Could not read data from card");
				throw new EgovException("Could not read data from card: "
						+ Integer.toHexString(rsp.sw()));
			}
			if (rsp.data() != null) {
				bos.write(rsp.data());
				offset += rsp.data().length;
			}
			while (rsp.sw() == 0x9000
					&& rsp.data().length >= 223) {

				rsp = readSelectedDG(cc, offset);
				// An empty answer with an end-of-file or success status ends the read; the bytes
				// gathered so far are the result.
				if (rsp.data() == null && (rsp.sw() == 0x6B00 ||
						rsp.sw() == 0x6282 || rsp.sw() == 0x9000 )) {
					break;
				}
				bos.write(rsp.data());
				offset += rsp.data().length;
			}
			return bos.toByteArray();
		} catch (IOException e) {
			// The channel is released here before the error is rethrown, and the extended-length
			// hint is appended to the message when that mode is on.
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e1) {
			}
			String msg = e.getMessage();
			if (this.useExtendedLengthAPDUs) {
				msg += "\nTry without extended APDUs";
			}
			throw new EgovException(msg);
		}
	}

	/**
	 * Selects the file, then writes it with UPDATE BINARY in chunks of at most 223 bytes; a
	 * non-9000 status at any step aborts with EgovException. A 500-byte array is written as 223,
	 * 223 and 54 bytes at offsets 0, 223 and 446. An empty array sends only the SELECT, because
	 * the loop condition offset < 0 fails at once.
	 */
	@Override
	public void writeDataGroup(byte[] fid, byte[] contents) throws EgovException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00, (byte) 0xA4,
					(byte) 0x02, (byte) 0x00, fid);
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
			if (rsp.sw() != 0x9000) {
				throw new EgovException("Could not select file");
			}
			int offset = 0;
			int standardBlockSize = 223;
			int blockSize = (contents.length > standardBlockSize ? standardBlockSize
					: contents.length);

			int writtenData = 0;
			while (rsp.sw() == 0x9000 && offset < contents.length) {
				byte[] chunk = Arrays.copyOfRange(contents, offset, offset
						+ blockSize);
				// The offset goes out big-endian in P1 and P2: offset 446 is 0x01BE, sent as P1 01
				// and P2 BE.
				capdu = new ISOCommandAPDU((byte) 0x00,
						(byte) 0xD6, (byte) (offset >> 8),
						(byte) (offset & 0xFF), chunk);
				rsp = MWUtil.sendCommandAPDU(capdu, cc);
				if (rsp.sw() != 0x9000) {
					throw new EgovException("Could not update file");
				}
				offset += blockSize;
				// The next chunk size is the smaller of 223 and the bytes still left, so the last
				// chunk never reads past the array.
				blockSize = (contents.length - offset > standardBlockSize ? standardBlockSize
						: contents.length - offset);
			}
		} catch (EgovException e) {
			throw e;
		} catch (IOException e) {
			throw new EgovException(e);
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * Fetches the service's card channel and reuses the IsoCardSelector kept in the channel state,
	 * or makes a new one for the applet path, then selects that path. The path names the same AID
	 * that selectEgov sends. Every card and channel exception is printed and swallowed, so callers
	 * get whatever channel was obtained, which can be null, and see any failure only on their next
	 * APDU.
	 */
	private CardChannel establishAppletConnection() {
		CardChannel cc = null;
		try {
			CardFilePath path = new CardFilePath(
					"#4D4F4E54454E4547524F");
			cc = getCardChannel();
			IsoCardSelector cardSelector = null;
			if (cc != null) {
				cardSelector = (IsoCardSelector) cc.getState();
			}
			if (cardSelector == null) {
				cardSelector = new IsoCardSelector(path);
			}
			cc = getCardChannel();
			cardSelector.selectFile(cc, null, path);
		} catch (InvalidCardChannelException e) {
			e.printStackTrace();
		} catch (CardServiceObjectNotAvailableException e) {
			e.printStackTrace();
		} catch (CardServiceUnexpectedStatusWordException e) {
			e.printStackTrace();
		} catch (CardTerminalException e) {
			e.printStackTrace();
		}
		return cc;
	}

	/**
	 * Select eGov-Applet. Select with full AID.
	 *
	 * @return true if applet exists on card.
	 * @throws CardTerminalException
	 *             If <code>CardTerminal</code> throws an
	 *             <code>IOException</code>.
	 */
	private boolean selectEgov(CardChannel cc) throws EgovException,
			CardTerminalException {
		// Skips the APDU when SelectedApplet already records this applet.
		// establishPaceWithoutTerminal clears that name after PACE, so the next call sends the
		// SELECT again.
		if (SelectedApplet.equals("egov")) {
			return true;
		}
		String defaultAID = "4D4F4E54454E4547524F";
		byte[] cData;

		byte cla = (byte) 0x00;
		byte ins = (byte) 0xA4;
		// P1 04 selects by DF name (the AID in the data field), and P2 0C asks the card to return
		// no response data.
		byte p1 = (byte) 0x04;
		byte p2 = (byte) 0x0C;

		cData = HexString.parseHexString(defaultAID);

		CommandAPDU cmd = new ISOCommandAPDU(cla, ins, p1, p2, cData);
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);

		if (rsp.sw() != 0x9000) {
			throw new EgovException(rsp.sw());
		}

		SelectedApplet.SetName("egov");

		return true;
	}

	@Override
	public boolean verify(byte[] pin, byte id) throws EgovException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return verify(cc, pin, id);
		} catch (EgovException e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * Send Verify APDU. Password given as parameter.
	 *
	 * @param pinBytes
	 *            The password to verify.
	 * @param id
	 *            User password identifier.
	 * @return true if the card accepted the password, false if the
	 *         communication with the card failed.
	 * @throws EgovException
	 *             if card has not accepted password and blocked.
	 */

	public boolean verify(CardChannel cc, byte[] pinBytes, byte id)
			throws EgovException {

		// VERIFY (INS 20) carries the password reference in P2 and the raw PIN bytes as data.
		// Status 9000 gives true, any other status throws EgovException carrying that status word,
		// and a channel or terminal exception gives false.
		CommandAPDU capdu = new ISOCommandAPDU((byte) 0x00,
				(byte) 0x20, (byte) 0x00, id, pinBytes);
		try {
			ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);

			if (rsp.sw() != 0x9000) {
				throw new EgovException(rsp.sw());

			}
		} catch (InvalidCardChannelException | CardTerminalException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean selectApplet() throws EgovException {
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();
			return selectEgov(cc);
		} catch (CardTerminalException e) {
			e.printStackTrace();
			return false;
		} finally {
			releaseCardChannel();
		}
	}

	/**
	 * Resets SecureChannel
	 *
	 * @throws EgovException
	 */
	@Override
	public void release() throws EgovException {
		// Resets the MBSecureChannel singleton that paceProtocol opens; a channel error during the
		// reset is turned into EgovException.
		try {
			MBSecureChannel.getInstance().reset();
		} catch (InvalidCardChannelException ex) {
			throw new EgovException("Reset SecureChannel failed!");
		}
	}

	@Override
	public PACEInfo authenticate(String input, String keyIdentifier)
			throws IOException {

		// The secret is turned into bytes with the platform default charset. The key type is
		// matched case-insensitively: "can", "pin" and "puk" map to their ConstantsMF references,
		// and any other string, for example "mrz", selects MRZ. A null OID makes PACE take its OID
		// from EF.CardAccess.
		byte[] inputByte = input.getBytes();
		byte keyId;

		if (keyIdentifier.toLowerCase().equals("can")) {
			keyId = ConstantsMF.CAN_PIN;
		} else if (keyIdentifier.toLowerCase().equals("pin")) {
			keyId = ConstantsMF.PIN_CARD;
		} else if (keyIdentifier.toLowerCase().equals("puk")) {
			keyId = ConstantsMF.PUK;
		} else {
			keyId = ConstantsMF.MRZ;
		}
		return authenticatePacePCSC(inputByte, keyId, null);

	}

	/**
	 * Selects e-Gov-Applet and initiates PACE.
	 *
	 * @param paceKey
	 *            Key der für die PACE-Authentifizierung verwendet wird. Wenn ed
	 *            NULL ist wird der CHVDialog verwendet.
	 * @param keyId
	 *            Art des Schlüsseldialogs
	 * @param paceOID
	 *            PaceOID, null wenn die aus EF.CardAccess verwendet werden soll
	 * @return Erstellte Sicherer Kanal.
	 * @throws EgovException
	 */
	private PACEInfo authenticatePacePCSC(byte[] paceKey, byte keyId,
			String paceOID) throws EgovException {
		// Holds the channel for the whole PACE run and releases it in finally. Checked crypto
		// exceptions and runtime exceptions from the protocol are printed and turned into
		// EgovException with the original message; an EgovException passes through unchanged.
		PACEInfo info = null;
		try {
			allocateCardChannel();
			CardChannel cc = establishAppletConnection();

			try {
				info = establishPaceWithoutTerminal(cc, paceKey, keyId,
						paceOID);
			} catch (EgovException e) {
				throw e;
			} catch (InvalidKeyException | NoSuchAlgorithmException
					| NoSuchProviderException | IllegalBlockSizeException
					| BadPaddingException | InvalidKeySpecException
					| InvalidAlgorithmParameterException | IOException
					| RuntimeException e) {
				e.printStackTrace();
				throw new EgovException(e.getMessage());
			}

		} catch (IOException e1) {
			throw new EgovException(e1.getMessage());
		} finally {
			releaseCardChannel();
		}
		return info;
	}

	/**
	 * Read EF.CardAccess, parse OID, execute
	 * Manage-Security-Enivornment, start PACE with CHV, perform Mutual
	 * Authentication
	 *
	 * @param paceKey
	 *            paceKey falls vorhanden wird sie verwendet. Ansonsten wird
	 *            CHVDialog benutzt.
	 * @param keyId
	 *            Art des Schlüsseldialogs
	 * @return Erstellte Sicherer Kanal.
	 * @throws EgovException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws RuntimeException
	 * @throws InvalidKeySpecException
	 * @throws InvalidAlgorithmParameterException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws InvalidKeyException
	 */
	private PACEInfo establishPaceWithoutTerminal(CardChannel cc,
			byte[] paceKey, byte keyId, String paceOID) throws EgovException,
			IOException, NoSuchAlgorithmException, NoSuchProviderException,
			RuntimeException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException, InvalidKeySpecException,
			InvalidAlgorithmParameterException {

		// The curve ID starts at 0, and paceProtocol treats 0 as "no curve found", so a CardAccess
		// without a usable curve entry fails before any PACE APDU is sent.
		byte[] cardAccess = null;
		byte ecCurveID = 0;
		String numberOID = null;
		byte[] oidByte = null;

		// Read EF.CardAccess to retrieve the PACE details
		// (Object Identifer, EC Paramter ID)
		try {
			// readBinary selects the file by its FID and reads exactly the length declared in its
			// outer TLV header.
			cardAccess = readBinary(cc, DataGroup.CardAccess);
			String tlvCardAccess = TLVUtil.getTLV(cardAccess);
			// parse OID
			if (paceOID == null) {
				// With no caller OID, OIDTable picks the algorithm from the TLV dump; the curve ID
				// is then looked up after that same OID, so both come from one PACEInfo entry.
				numberOID = OIDTable.GetAlgorithm(tlvCardAccess);
			} else {
				numberOID = paceOID;
			}
			oidByte = OIDTable.OID2Byte(numberOID);
			// Parse EC Parameter ID
			ecCurveID = TLVUtil.findCurveIdAfterPaceOID(tlvCardAccess, numberOID);

		} catch (EgovException e) {
			// selectDG formats statuses with Integer.toHexString, which gives lowercase digits, so
			// a missing file (6A82) yields "Could not select file (0x6a82)" and is reported here
			// as "SAC not supported".
			if (e.getMessage().contains("Could not select file (0x6a82)")) {
				throw new EgovException("SAC not supported");
			} else {
				throw new EgovException(e);
			}
		} catch (IOException e) {
			// String.valueOf turns a null message into "null", so the contains check cannot throw.
			if (String.valueOf(e.getMessage()).contains("incorrect TLV Structure")) {
				throw new EgovException(
						"Couldn\ufffdt parse TLV Structure of EF.CardAccess");
			}
			throw new EgovException(e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EgovException("Unknown Exception");
		}

		// establish the PaceKey for the PACE-Authentication
		// Use from PARAMETER (class EgovCardService)
		if (paceKey != null) {
			// A supplied secret goes through the KDF with counter 3, next to counters 1 and 2 that
			// paceProtocol uses for kEnc and kMac. The last OID byte is the third KDF argument,
			// which getAuthKeys names keyLength.
			paceKey = PaceUtil.KDF(paceKey, (byte) 0x03,
					oidByte[oidByte.length - 1]);
		} else {
			// Use CHVDialog
			if (this.getCHVDialog() == null) {
				throw new EgovException("CHV Dialog not set");
			} else {
				// getAuthKeys returns null for empty or non-numeric input; SecretKeySpec in
				// paceProtocol then throws IllegalArgumentException, which authenticatePacePCSC
				// turns into EgovException.
				paceKey = getAuthKeys(keyId, oidByte[oidByte.length - 1]);
			}
		}

		PACEInfo paceInfo = paceProtocol(cc, paceKey, numberOID,
				ecCurveID, keyId);

		// Clears the recorded applet name so that a later selectEgov sends SELECT again instead of
		// taking the shortcut.
		SelectedApplet.SetName("");

		return paceInfo;
	}


	/**
	 * Select, Read Data from specific data group.
	 *
	 * @param dg
	 *            The data group that should be read.
	 *
	 * @return returns Data from selected datagroup.
	 * @throws EgovException
	 */
	private byte[] readBinary(CardChannel cc, DataGroup dg)
			throws EgovException {

		// Unlike readDataGroup, the read is bounded by the length declared in the file's own TLV
		// header. The first response serves only to get that length, and the loop reads again from
		// offset 0. Say the declared length is 300 and the card returns up to 256 bytes per read:
		// offset 0 gives 256 bytes, and at offset 256 only 300 - 256 = 44 bytes are kept, so the
		// result is exactly 300 bytes.
		byte[] data = null;
		try {

			selectDG(dg, cc);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int offset = 0;
			ResponseAPDU rsp = readSelectedDG(cc, offset);
			// Throws only when the status is not 9000, 6282 or 6B00 and no data came back;
			// otherwise the first response's header is parsed for the length.
			if (rsp.sw() != 0x9000 && rsp.sw() != 0x6282 && rsp.sw() != 0x6B00 && rsp.data() == null) {
					throw new EgovException("Could not read data from card: "
					+ Integer.toHexString(rsp.sw()));
			}
			int dgLength = MWUtil.getLengthDG(rsp.data());
			while (offset < dgLength) {
				rsp = readSelectedDG(cc, offset);
				if (rsp.data() == null &&
						(rsp.sw() == 0x6B00 || rsp.sw() == 0x6282 ||
						rsp.sw() == 0x9000)) {
					break;
				}
				// Trims an over-long chunk so the result never holds more than the declared
				// length; the offset still advances by the full chunk, which ends the loop.
				if (rsp.data().length > dgLength - offset) {
					bos.write(rsp.data(), 0, dgLength - offset);
				} else {
					bos.write(rsp.data());
				}
				offset += rsp.data().length;
			}
			data = bos.toByteArray();

		} catch (EgovException e) {
			// Both error paths release the channel before they rethrow, and an I/O error gets the
			// extended-length hint like readDataGroup.
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e1) {
			}
			throw e;
		} catch (IOException e) {
			try {
				releaseCardChannel();
			} catch (InvalidCardChannelException e1) {
			}
			String msg = e.getMessage();
			if (this.useExtendedLengthAPDUs) {
				msg += "\nTry without extended APDUs";
			}
			throw new EgovException(msg);
		}

		return data;

	}


	/**
	 * Builds SELECT by hand: CLA 00, INS A4, P1 02 (EF by identifier), P2 0C (no FCI), Lc 02, then
	 * the FID big-endian, so FID 0x0102 is sent as 01 02. Status 6982 and 6988 get their own
	 * messages, and every other non-9000 status falls to "Could not select file", which
	 * establishPaceWithoutTerminal checks for.
	 */
	private void selectDG(DataGroup dg, CardChannel cc)
			throws CardTerminalException, EgovException {
		CommandAPDU capdu = new CommandAPDU(50);
		capdu.append((byte) 0x00);
		capdu.append((byte) 0xA4);
		capdu.append((byte) 0x02);
		capdu.append((byte) 0x0C);
		capdu.append((byte) 0x02);
		capdu.append((byte) (dg.getFid() >> 8));
		capdu.append((byte) (dg.getFid() & 0xff));

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(capdu, cc);
		if (rsp.sw() != 0x9000) {
			if (rsp.sw() == 0x6982) {
				throw new EgovException(
						"Security Conditions not satisfied (0x"
								+ Integer.toHexString(rsp.sw()) + ")");
			} else if (rsp.sw() == 0x6988) {
				throw new EgovException(
						"Secure Channel not available (0x"
								+ Integer.toHexString(rsp.sw()) + ")");
			}
			throw new EgovException(
							"Could not select file (0x"
							+ Integer.toHexString(rsp.sw()) + ")");
		}
	}


	/**
	 * READ BINARY (INS B0) with the offset big-endian in P1 and P2. The short form ends with Le
	 * 00, meaning up to 256 bytes. The extended form ends with 00 00 00, a zero marker followed by
	 * a two-byte Le of 0000, meaning up to 65536 bytes.
	 */
	private ResponseAPDU readSelectedDG(CardChannel cc, Integer offset)
			throws CardTerminalException {
		CommandAPDU capdu = new CommandAPDU(50);
		capdu.setLength(0);

		capdu.append((byte) 0x00);
		capdu.append((byte) 0xB0);
		capdu.append((byte) (offset >> 8));
		capdu.append((byte) (offset & 0xff));
		capdu.append((byte) 0x00);
		if (this.useExtendedLengthAPDUs) {
			capdu.append((byte) 0x00);
			capdu.append((byte) 0x00);
		}
		return MWUtil.sendCommandAPDU(capdu, cc);
	}

	/**
	 * Get User-Password from CHV-Dialog.
	 *
	 * @param keyIdentifier
	 * @return Hashed PIN
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws RuntimeException
	 */
	private byte[] getAuthKeys(byte keyIdentifier, byte keyLength)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			IOException, RuntimeException {

		// Asks the CHV dialog for the secret under the given key reference. Empty or non-numeric
		// input returns null, not a key. The admin PIN is read as a decimal number and encoded as
		// a 16-byte octet string by MWUtil.fetoOS. All other secrets go through the PACE KDF with
		// counter 3, like a supplied key.
		CHVDialog chvDialog = getCHVDialog();
		byte[] hashedPin = null;
		String input = chvDialog.getCHV(keyIdentifier);

		if (!MWUtil.isNumeric(input) || input.equals("")) {
			return null;
		}

		if (keyIdentifier == ConstantsMF.ADMIN_PIN) {
			hashedPin = MWUtil.fetoOS(new BigInteger(input, 10), 16);
		} else {
			hashedPin = PaceUtil.KDF(input.getBytes(), (byte) 0x03, keyLength);
		}
		return hashedPin;
	}

	/**
	 * Use APDUs to perfrom PACE
	 *
	 * @param paceKey
	 * @param paceOID
	 * @param ecCurveID
	 * @param keyIdentifier
	 * @return Erstellte Sicherer Kanal.
	 * @throws InvalidKeyException
	 * @throws IOException
	 * @throws IllegalBlockSizeException
	 * @throws BadPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeySpecException
	 * @throws InvalidAlgorithmParameterException
	 * @throws NoSuchProviderException
	 */
	private PACEInfo paceProtocol(CardChannel cc, byte[] paceKey,
			String paceOID, byte ecCurveID, byte keyIdentifier)
			throws InvalidKeyException, IOException,
			IllegalBlockSizeException, BadPaddingException,
			NoSuchAlgorithmException, InvalidKeySpecException,
			InvalidAlgorithmParameterException, NoSuchProviderException {

		// Runs the PACE steps in their required order: MSE:Set AT, encrypted nonce, nonce mapping,
		// key agreement, then mutual authentication, before it opens the secure channel. On three
		// card answers it starts over with fresh key pairs: the card echoing the terminal's
		// mapping key, the card rejecting key agreement, or the card echoing the terminal's
		// ephemeral key. It returns a PACEInfo holding the keys and public points of the run.
		Cipher cipher = null;
		PACEInfo paceInfo = new PACEInfo();
		paceInfo.setOID(paceOID);

		try {
			cipher = Cipher.getInstance(paceInfo.getCipherAlgorithm(),
					new BouncyCastleProvider());
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			e.printStackTrace();
		}

		// 0 is the value establishPaceWithoutTerminal keeps when CardAccess gave no curve ID.
		if (ecCurveID == 0) {
			throw new EgovException("ECCurve Parameter missing");
		}

		SecretKey secretPaceKey = new SecretKeySpec(paceKey,
				paceInfo.getCipherAlgorithm());
		 // MSE:Set AT must reach the card before the first General Authenticate, because it tells
		 // the card which protocol, password and curve to use.
		 paceManageSeAPDU(cc, paceInfo.getOIDBytes(),keyIdentifier,ecCurveID);


		try {
			// 3DES variants get an explicit 8-byte zero IV, which matches the 3DES block size;
			// other variants init without an IV.
			if (paceInfo.getReadableOID().contains("3DES")) {
				IvParameterSpec ivspec = new IvParameterSpec(new byte[8]);
				cipher.init(Cipher.DECRYPT_MODE, secretPaceKey, ivspec);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, secretPaceKey);
			}
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			throw new EgovException("Java Policy");

		}
		/*
		 * Step 1: Get the encrypted nonce
		 */
		byte[] encr_Nonce = paceEncryptedNonceAPDU(cc);
		// Only the holder of the right password key gets the correct nonce here; a wrong key
		// yields a wrong nonce, and so a wrong mapped generator and a failed token check later.
		byte[] decr_Nonce = cipher.doFinal(encr_Nonce);

		/*
		 * Step 2: Map Nonce
		 */

		// Get the specification of the used curve for PACE
		ECNamedCurveParameterSpec usedCurveSpec = ECNamedCurveTable
				.getParameterSpec(OIDTable.GetECCurve(ecCurveID));
		// Get the necessary parameters of the used elliptic curve
		BigInteger ecP = usedCurveSpec.getCurve().getField()
				.getCharacteristic();
		BigInteger ecA = usedCurveSpec.getCurve().getA().toBigInteger();
		BigInteger ecB = usedCurveSpec.getCurve().getB().toBigInteger();
		BigInteger ecX = usedCurveSpec.getG().getXCoord().toBigInteger();
		BigInteger ecY = usedCurveSpec.getG().getYCoord().toBigInteger();
		BigInteger ecOrder = usedCurveSpec.getN();
		int ecH = usedCurveSpec.getH().intValue();
		EllipticCurve ecCurve = EC5Util.convertCurve(usedCurveSpec.getCurve(),
				usedCurveSpec.getSeed());
		ECPoint ecGenerator = new ECPoint(ecX, ecY);

		ECParameterSpec ecParamSpec = new ECParameterSpec(ecCurve, ecGenerator,
				ecOrder, ecH);
		// Number of bytes the public key will have
		int pubKeySizeByte = (ecParamSpec.getOrder().bitLength() + 7) / 8; // Round
																			// up
		KeyPairGenerator kpgen = KeyPairGenerator.getInstance(paceInfo.getDhAlgorithm());
		kpgen.initialize(ecParamSpec);

		// First ephemeral key pair, on the curve's standard generator, used only to map the nonce.
		KeyPair map_pcd = kpgen.generateKeyPair();
		ECPublicKey pk_map_pcd = (ECPublicKey) map_pcd.getPublic();
		ECPrivateKey sk_map_pcd = (ECPrivateKey) map_pcd.getPrivate();

		paceInfo.setFirstPKID(pk_map_pcd);

		byte[] pk_map_picc_byte = paceMapNonceAPDU(cc, pk_map_pcd);

		ECPublicKey pk_map_picc = MWUtil.ConvertToECPubKey(pk_map_picc_byte,
				ecParamSpec);

		paceInfo.setFirstPKICC(pk_map_picc);
		if (pk_map_pcd.equals(pk_map_picc)) {
			// Card returned the terminal's own mapping key: restart PACE
			return paceProtocol(cc, paceKey, paceOID,
					ecCurveID, keyIdentifier);
		}

		BigInteger[] pk_map_piccPoint = new BigInteger[] {
				pk_map_picc.getW().getAffineX(),
				pk_map_picc.getW().getAffineY() };
		// H is the shared mapping point, computed as the terminal's mapping private scalar times
		// the card's mapping public point.
		BigInteger[] hECDH = PaceUtil.DoubleAndAddECPoint(sk_map_pcd.getS(),
				pk_map_piccPoint, ecA, ecP);

		// PaceUtil computes the session generator from the decrypted nonce, H and the standard
		// generator G.
		ECPoint mappedGenerator = PaceUtil.GetMappedGenerator(decr_Nonce,
				hECDH, ecGenerator, ecA, ecB, ecP);

		// Only the generator changes; curve, order and cofactor stay the same, so pubKeySizeByte
		// still holds for the second key pair.
		ECParameterSpec mappedECParameterSpec = new ECParameterSpec(ecCurve,
				mappedGenerator, ecOrder, ecH);

		// The generator is re-initialised with the mapped parameters so the second key pair lives
		// on the mapped generator, as the key agreement step needs.
		kpgen.initialize(mappedECParameterSpec);
		KeyPair dh_pcd = kpgen.generateKeyPair();
		ECPublicKey pk_dh_pcd = (ECPublicKey) dh_pcd.getPublic();
		ECPrivateKey sk_dh_pcd = (ECPrivateKey) dh_pcd.getPrivate();

		paceInfo.setSecondPKID(pk_dh_pcd);

		byte[] pk_dh_picc_byte = paceKeyAgreementAPDU(cc, pk_dh_pcd);
		if (pk_dh_picc_byte == null) {
			// Key agreement failed: restart PACE
			return paceProtocol(cc, paceKey, paceOID,
					ecCurveID, keyIdentifier);
		}
		ECPublicKey pk_dh_picc = MWUtil.ConvertToECPubKey(pk_dh_picc_byte,
				mappedECParameterSpec);

		paceInfo.setSecondPKICC(pk_dh_picc);
		if (pk_dh_pcd.equals(pk_dh_picc)) {
			// Card returned the terminal's own ephemeral key: restart PACE
			return paceProtocol(cc, paceKey, paceOID,
					ecCurveID, keyIdentifier);
		}

		BigInteger[] pk_dh_piccPoint = new BigInteger[] {
				pk_dh_picc.getW().getAffineX(),
				pk_dh_picc.getW().getAffineY() };
		// The shared secret is the x-coordinate of the terminal's second private scalar times the
		// card's second public point, left-padded to pubKeySizeByte bytes (32 bytes on a 256-bit
		// curve).
		byte[] kECDHX = MWUtil.fetoOS(PaceUtil.DoubleAndAddECPoint(
				sk_dh_pcd.getS(), pk_dh_piccPoint, ecA, ecP)[0], pubKeySizeByte);

		// kEnc and kMac come from the same secret and differ only by KDF counter, 1 and 2.
		SecretKey kenc = new SecretKeySpec(PaceUtil.KDF(kECDHX, (byte) 0x01,
				paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length - 1]),
				paceInfo.getMacAlgorithm());
		SecretKey kmac = new SecretKeySpec(PaceUtil.KDF(kECDHX, (byte) 0x02,
				paceInfo.getOIDBytes()[paceInfo.getOIDBytes().length - 1]),
				paceInfo.getMacAlgorithm());
		paceInfo.setkEnc(kenc);
		paceInfo.setkMac(kmac);
		// The terminal token is a MAC over the card's ephemeral public key; the card's own token
		// is checked later in verifyAuthenticationToken against the terminal's key.
		byte[] terminalMac = PaceUtil.GetMacFromAuthenticationToken(pk_dh_picc,
				kmac, paceInfo.getOIDBytes(), paceInfo.getMacAlgorithm());
		byte[] appletResponseStep4 = paceMutualAuthenticateAPDU(cc, terminalMac,
				keyIdentifier);
		// For CAM variants, bit 0x20 is set on the key reference, so
		// SecureChannelProtocol.getFromId receives a different id, and the PACEInfo is flagged for
		// the chip check.
		if(paceInfo.getReadableOID().contains("CAM")){
			keyIdentifier |= 0x20;
			paceInfo.setPaceCAM(true);
		}
		// The channel opens before the token check, so the EF.CardSecurity read in the CAM branch
		// of verifyAuthenticationToken runs with it open; a failed chip check resets it again.
		MBSecureChannel.openSecureChannel(kenc, kmac,
				SecureChannelProtocol.getFromId(keyIdentifier), null);
		verifyAuthenticationToken(paceInfo, appletResponseStep4, cc);
		paceInfo.setCompressedSecondPKICC(MWUtil.GetCompressedKey(pk_dh_picc));
		paceInfo.setCompressedSecondPKTerm(MWUtil.GetCompressedKey(pk_dh_pcd));
		return paceInfo;
	}

	private void verifyAuthenticationToken(PACEInfo paceInfo,
			byte[] appletAnswer, CardChannel cc) throws InvalidKeyException,
			NoSuchAlgorithmException, IOException {
		// The expected card token is a MAC with kMac over the terminal's second public key. In the
		// card's answer it follows four header bytes: outer tag and length, then inner tag and
		// length. So bytes 4 to 11 are compared as the 8-byte MAC.
		byte[] terminalMac = PaceUtil.GetMacFromAuthenticationToken(
				(ECPublicKey) paceInfo.getSecondPKID(), paceInfo.getkMac(),
				paceInfo.getOIDBytes(), paceInfo.getMacAlgorithm());
		byte[] appletMac = new byte[8];
		System.arraycopy(appletAnswer, 4, appletMac, 0, appletMac.length);
		if (!org.bouncycastle.util.Arrays.areEqual(terminalMac, appletMac)) {
			throw new EgovException("Card MAC verification failed");
		}
		// CAM only: parses EF.CardSecurity as CMS ContentInfo, with SignedData at index 1 and a
		// SET of security infos as encapsulated content. It takes the chip's static key from the
		// entry with the id-PK-ECDH OID. It then checks that the decrypted chip data times that
		// static key equals the card's mapping key.
		if(paceInfo.isPaceCAM()){
			byte[] cardSecurity = readBinary(cc, DataGroup.CardSecurity);

			try (ASN1InputStream asn1in = new ASN1InputStream(cardSecurity)) {

				DLSequence sequenceSOD = (DLSequence) asn1in.readObject();
				DERTaggedObject taggedContent = (DERTaggedObject) sequenceSOD
						.getObjectAt(1);
				DERSequence content = (DERSequence) taggedContent.getObject();
				SignedData signedData = SignedData.getInstance(content);

				byte[] eContent = signedData.getEncapContentInfo().getContent()
						.toASN1Primitive().getEncoded();

				ASN1OctetString octetString = ASN1OctetString
						.getInstance(eContent);
				ASN1Set asn1Set = ASN1Set.getInstance(octetString.getOctets());
				ASN1SetParser setParser = asn1Set.parser();
				ASN1Encodable asn1Encode = setParser.readObject();

				// Walk through the security infos to the chip's static key, id-PK-ECDH
				ECPublicKey pk_picc = null;
				ECPublicKey pk_map_picc = (ECPublicKey) paceInfo.getFirstPKICC();
				while (asn1Encode != null) {
					ASN1Sequence securityInfo = ASN1Sequence.getInstance(asn1Encode);
					// In a matching entry, element 1 is a sequence whose element 1 is the BIT
					// STRING holding the encoded public point; it is decoded with the curve of the
					// mapping key.
					if (securityInfo.getObjectAt(0).toString().equals("0.4.0.127.0.7.2.2.1.2")) {
						byte[] point = DERBitString.getInstance(ASN1Sequence.getInstance(
								securityInfo.getObjectAt(1)).getObjectAt(1)).getOctets();
						pk_picc = MWUtil.ConvertToECPubKey(point, pk_map_picc.getParams());
					}
					asn1Encode = setParser.readObject();
				}

				// The chip authentication data A_ICC (DO 8A) decrypts to CA_ICC, and only the
				// chip that holds the private key of pk_picc gets CA_ICC * pk_picc = PK_Map,ICC
				byte[] caData = null;
				// If several 8A objects are present, the last one is used.
				for (TLVTree dataObject : new TLVTree(appletAnswer).getChildren()) {
					if (dataObject.getTag() == 0x8A) {
						caData = dataObject.getValue();
					}
				}
				if (pk_picc == null || caData == null) {
					throw new EgovException("Chip authentication data missing");
				}
				// The CBC IV is the AES-ECB encryption under kEnc of a 16-byte block of FF bytes.
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", new BouncyCastleProvider());
				cipher.init(Cipher.ENCRYPT_MODE, paceInfo.getkEnc());
				byte[] iv = cipher.doFinal(MWUtil.hexToByte("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF"));
				cipher = Cipher.getInstance("AES/CBC/NoPadding", new BouncyCastleProvider());
				cipher.init(Cipher.DECRYPT_MODE, paceInfo.getkEnc(), new IvParameterSpec(iv));
				byte[] caPadded = cipher.doFinal(caData);
				// Walks back over trailing zero bytes and drops the first nonzero byte from the
				// end as the padding marker. A 32-byte block ending in X, 80, 00, 00 stops at
				// index 29, so 29 bytes are kept.
				int padding = caPadded.length - 1;
				while (padding > 0 && caPadded[padding] == 0) {
					padding--;
				}
				// Signum 1 makes the bytes an unsigned scalar even when the top bit is set.
				BigInteger ca = new BigInteger(1, Arrays.copyOf(caPadded, padding));
				EllipticCurve curve = pk_map_picc.getParams().getCurve();
				// The product is compared coordinate by coordinate with the card's mapping key;
				// both must match for the chip to count as authenticated.
				BigInteger[] product = PaceUtil.DoubleAndAddECPoint(ca, new BigInteger[] {
						pk_picc.getW().getAffineX(), pk_picc.getW().getAffineY() },
						curve.getA(), ((ECFieldFp) curve.getField()).getP());
				paceInfo.setPaceCAMAuthenticated(product[0].equals(pk_map_picc.getW().getAffineX())
						&& product[1].equals(pk_map_picc.getW().getAffineY()));
				if (!paceInfo.isPaceCAMAuthenticated()) {
					MBSecureChannel.getInstance().reset();
					throw new EgovException("Chip authentication failed");
				}
			} catch (GeneralSecurityException | ToolsException e) {
				throw new EgovException(e);
			}
		}
	}

	/**
	 * MSE:Set AT (INS 22, P1 C1, P2 A4) with data 80 len OID, 83 01 key reference, 84 01 curve ID.
	 * A 10-byte OID gives 80 0A plus 10 bytes plus 83 01 xx plus 84 01 yy, so Lc = 18.
	 */
	private void paceManageSeAPDU(CardChannel cc, byte[] oidBytes, byte keyIdentifier,
			byte curveIdentifier) throws IOException {
		byte[] cData = null;
		byte cla = (byte) 0x00;
		byte ins = (byte) 0x22;
		byte p1 = (byte) 0xC1;
		byte p2 = (byte) 0xA4;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(HexString.parseHexString("80"));
		bos.write(oidBytes.length);
		bos.write(oidBytes);
		bos.write(HexString.parseHexString("8301"));
		bos.write(keyIdentifier);
		bos.write(HexString.parseHexString("8401"));
		bos.write(curveIdentifier);
		cData = bos.toByteArray();

		byte lc = (byte) cData.length;

		CommandAPDU cmd = new CommandAPDU(5 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);

		 //Send command
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);

		// Net rule: for references other than PIN and PUK any status but 9000 fails. For PIN and
		// PUK, 9000 or any 63Cx status (with x as a retry counter) is accepted, and anything else
		// fails.
		if (keyIdentifier != ConstantsMF.PIN_CARD && keyIdentifier != ConstantsMF.PUK &&  rsp.sw() != 0x9000) {

			throw new EgovException("Manage Security Environment failed");

		}else if( (keyIdentifier != ConstantsMF.PIN_CARD && keyIdentifier != ConstantsMF.PUK) ||
				(rsp.sw() & 0xFFF0) == 0x63C0 || rsp.sw() == 0x9000 ){
			//OK
			}else{
				throw new EgovException("Manage Security Environment failed");
			}
	}

	private byte[] paceEncryptedNonceAPDU(CardChannel cc)
			throws CardTerminalException, EgovException {
		// CLA 10 sets the command-chaining bit, which marks this General Authenticate as part of a
		// longer exchange; only the last step, mutual authentication, uses CLA 00.
		byte cla = (byte) 0x10;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;
		byte[] cData = HexString.parseHexString("7C00");
		byte lc = (byte) cData.length;
		byte le = (byte) 0x00;

		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append(le);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);

		if (rsp.sw() != 0x9000) {
			throw new EgovException("PACE Step 1 (Encrypted Nonce) failed");
		}
		byte[] encrNonce = new byte[16];
		// The answer is 7C L 80 L followed by the encrypted nonce, so the nonce is taken from
		// index 4 to the end.
		if (rsp.data()[0] == (byte) 0x7C && rsp.data()[2] == (byte) 0x80) {
			encrNonce = Arrays.copyOfRange(rsp.data(), 4, rsp.data().length);
		}
		return encrNonce;
	}

	private byte[] paceMapNonceAPDU(CardChannel cc, ECPublicKey pk_map_pcd)
			throws EgovException, IOException {
		/*
		 * Map Nonce
		 */
		int pubKeySizeByte = (pk_map_pcd.getParams().getOrder().bitLength() + 7) / 8;
		// Data is 7C (3 + 2n) 81 (1 + 2n) 04 X Y for coordinate size n. With n = 32 that is 7C 43
		// 81 41 04 plus 64 bytes, so Lc = 69.
		byte[] cData = null;
		byte cla = (byte) 0x10;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(HexString.parseHexString("7C"));
		bos.write(3 + pubKeySizeByte * 2);
		bos.write(HexString.parseHexString("81"));
		bos.write(0x01 + pubKeySizeByte * 2);
		bos.write(HexString.parseHexString("04"));
		bos.write(MWUtil.fetoOS(pk_map_pcd.getW().getAffineX(), pubKeySizeByte));
		bos.write(MWUtil.fetoOS(pk_map_pcd.getW().getAffineY(), pubKeySizeByte));

		cData = bos.toByteArray();

		byte lc = (byte) cData.length;
		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append((byte) 0x00);
		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		if (rsp.sw() != 0x9000) {
			System.out.println("RSP SW: " + Integer.toHexString(rsp.sw()));
			throw new EgovException("PACE Step 2 (Mapping) failed");
		}
		// The answer is 7C L 82 L 04 X Y; copying from index 5 returns X followed by Y without the
		// 04 prefix, the form MWUtil.ConvertToECPubKey receives here.
		byte[] pk_icc = new byte[rsp.data().length - 5];
		if (rsp.data()[0] == (byte) 0x7C && rsp.data()[2] == (byte) 0x82
				&& rsp.data()[4] == (byte) 0x04) {
			System.arraycopy(rsp.data(), 5, pk_icc, 0, rsp.data().length - 5);
		}
		return pk_icc;
	}

	/**
	 * Same encoding as the mapping step, but with tag 83 out and 84 back. A non-9000 status
	 * returns null, which paceProtocol takes as a reason to restart PACE rather than an error.
	 */
	private byte[] paceKeyAgreementAPDU(CardChannel cc, ECPublicKey pk_dh_pcd)
			throws IOException {
		int pubKeySizeByte = (pk_dh_pcd.getParams().getOrder().bitLength() + 7) / 8;
		byte[] cData = null;
		byte cla = (byte) 0x10;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(HexString.parseHexString("7C"));
		bos.write(3 + pubKeySizeByte * 2);
		bos.write(HexString.parseHexString("83"));
		bos.write(0x01 + pubKeySizeByte * 2);
		bos.write(HexString.parseHexString("04"));
		bos.write(MWUtil.fetoOS(pk_dh_pcd.getW().getAffineX(), pubKeySizeByte));
		bos.write(MWUtil.fetoOS(pk_dh_pcd.getW().getAffineY(), pubKeySizeByte));

		cData = bos.toByteArray();

		byte lc = (byte) cData.length;
		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append((byte) 0x00);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		if (rsp.sw() != 0x9000) {
			return null;
		}
		byte[] pubKey = new byte[rsp.data().length - 5];
		if (rsp.data()[0] == (byte) 0x7C && rsp.data()[2] == (byte) 0x84
				&& rsp.data()[4] == (byte) 0x04) {
			System.arraycopy(rsp.data(), 5, pubKey, 0, rsp.data().length - 5);
		}
		return pubKey;
	}

	/**
	 * Final General Authenticate with CLA 00, ending the chain: 7C (2 + m) 85 m plus the terminal
	 * MAC, so an 8-byte MAC gives 7C 0A 85 08. On success the whole answer goes back so the caller
	 * can read the card's MAC and, for CAM, its 8A object.
	 */
	private byte[] paceMutualAuthenticateAPDU(CardChannel cc,
			byte[] terminalMac, byte keyIdentifier) throws IOException {
		byte cla = (byte) 0x00;
		byte ins = (byte) 0x86;
		byte p1 = (byte) 0x00;
		byte p2 = (byte) 0x00;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		bos.write(HexString.parseHexString("7C"));
		bos.write(2 + terminalMac.length);
		bos.write(HexString.parseHexString("85"));
		bos.write(terminalMac.length);
		bos.write(terminalMac);

		byte[] cData = bos.toByteArray();

		byte lc = (byte) cData.length;
		CommandAPDU cmd = new CommandAPDU(6 + lc);
		cmd.append(cla);
		cmd.append(ins);
		cmd.append(p1);
		cmd.append(p2);
		cmd.append(lc);
		cmd.append(cData);
		cmd.append((byte) 0x00);

		ResponseAPDU rsp = MWUtil.sendCommandAPDU(cmd, cc);
		// PIN and PUK failures are reported as EgovException(0x63CF), and all other references as
		// EgovException(3).
		if (rsp.sw() != 0x9000) {
			if (keyIdentifier != ConstantsMF.PIN_CARD
					&& keyIdentifier != ConstantsMF.PUK) {
				throw new EgovException(3);
			} else {
				throw new EgovException(0x63CF);
			}
		}
		return rsp.data();
	}

}
