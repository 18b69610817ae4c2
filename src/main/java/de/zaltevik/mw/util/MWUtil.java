/*
 * Static helpers for smart-card and document-security work: sending APDUs through the shared
 * MBSecureChannel singleton, deriving a DESede key from three strings, reading TLV lengths and
 * structures, and converting between raw bytes and JCA EC keys. The RSA helpers work as a pair.
 * getPlainSignatureAA_RSA recovers the message block from a signature, and verifyAASignatureRSA
 * then checks that block against a challenge, so a null from the first causes a
 * NullPointerException in the second. ConvertToECPubKey reads the same 0x04 || X || Y layout that
 * GetUncompressedKey writes. The class holds no state of its own beyond a properties table filled
 * once at class load.
 */
package de.zaltevik.mw.util;

import de.zaltevik.mw.util.securechannel.MBSecureChannel;
import de.zaltevik.mw.util.tlv.TLVTree;
import de.zaltevik.mw.util.tlv.ToolsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import opencard.core.service.CardChannel;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MWUtil {

	private static final Properties PROPERTIES = new Properties();
	public static final int CARDTYPE_MF = 0;
	public static final int CARDTYPE_LDS = 1;
	public static final int CARDTYPE_IAS = 2;
	public static final int CARDTYPE_DL = 3;
	public static final int CARDTYPE_VR = 4;
	public static final int CARDTYPE_PAL = 5;
	public static final int CARDTYPE_GIDS = 6;
	public static final int CARDTYPE_GIDSADMIN = 7;

	static {
		// Runs once at class initialisation. If the resource is absent, the table stays empty, and
		// a read error is only printed, so class loading never fails here.
		try (InputStream is = MWUtil.class.getResourceAsStream("/mw.properties")) {
			if (is != null)
				PROPERTIES.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the total TLV size: tag bytes, length bytes and value. A two-byte tag is assumed
	 * when the low five bits of the first byte are all set. With a long-form length, the low
	 * nibble of the length byte counts the big-endian length bytes that follow. For example, 61 82
	 * 01 23 gives 291 + 1 + 2 + 1 = 295, and 61 10 gives 16 + 1 + 0 + 1 = 18.
	 */
	public static int getLengthDG(byte[] firstBytesDG) {

		int tagLen = 1;
		int dataTagLen = 0;
		int dataLen = 0;
		if ((firstBytesDG[0] & 0x1F) == 0x1F) {
			tagLen++;
		}
		if ((firstBytesDG[tagLen] & 0x80) == 0x80) {
			dataTagLen = firstBytesDG[tagLen] & 0x0F;
		}
		if (dataTagLen != 0) {
			for (int i = 1; i <= dataTagLen; i++) {
				dataLen <<= 8;
				dataLen += firstBytesDG[tagLen+i] & 0xFF;
			}
		} else {
			dataLen = firstBytesDG[tagLen];
		}
		return dataLen + tagLen + dataTagLen + 1;
	}

    public static byte[] fetoOS (BigInteger value, int length) throws IOException {
		// converts a FE to an OS with an octet String size of l
		if (value.equals(BigInteger.ZERO) && length == 0)
			return null;
		BigInteger tmpValue = value;
		byte[] resultArray = new byte[length];
		BigInteger tmpLong = new BigInteger("256");
		// The value must fit in length bytes, so 256^length must exceed it; a value of 256 with
		// length 1 throws.
		if(tmpLong.pow(length).compareTo(value) <= 0)
			throw new IOException("could not convert BigInteger to Byte with length L (length too small)");
		// Fills big-endian from the last byte, so 258 with length 2 gives 01 02.
		for (int i = length - 1; i >= 0; i--) {
        	resultArray[i] = (byte)tmpValue.mod(tmpLong).intValue();
        	tmpValue = tmpValue.divide(tmpLong);
        }
		int i_intern = 1;
        while (tmpLong.pow(length - (i_intern)).compareTo(value) == 1 && (i_intern) < length) {
        	if (tmpLong.pow(length - i_intern).compareTo(value) == 1) {
        		resultArray[(i_intern) - 1] = (byte) 0x00;
        		i_intern++;
        	}
        }

		return resultArray;
	}

	public static boolean isNumeric(String str)
	{
		boolean isInteger = true;
		// An empty string passes, because the loop never runs and the result stays true.
		for(int i = 0; i < str.length() && isInteger; i++)
		{
			char c = str.charAt(i);
			isInteger &= (c >= '0' && c <= '9');
		}
		return isInteger;
	}

	/**
	 * Builds an 8-byte block. The first byte is 0x20 ORed with the digit count, the digits are
	 * packed two per byte, and unused nibbles hold 0xF. For example, "1234" gives 24 12 34 FF FF
	 * FF FF FF. Only the first 14 characters are read or checked, so longer input is cut to 14
	 * digits.
	 */
	public static byte[] toF2BArray (String str) throws IOException {
        byte[] passbytes = new byte[8];
        int i;
        for (i=1; i<8; i++)
            passbytes[i] = (byte) 0xff;
        for (i=0; i<str.length() && i<14; i++) {
            char ch = str.charAt(i);
            if (ch<0x30 || ch>0x39) throw new IOException("CHV must only contain digits");
            if (0 == (i&1))
                passbytes[1+(i>>1)] = (byte)((((byte)(ch-0x30))<<4) | 0xf);
            else
                passbytes[1+(i>>1)] = (byte)((passbytes[1+(i>>1)]&0xf0) | ((byte)(ch-0x30)));
        }
        passbytes[0] = (byte)(0x20|i);
        return passbytes;
    }

	public static boolean isWrongPinValue(int sw) {
		// Any status word from 0x63C0 to 0x63CF matches, because the low nibble is masked off.
		if((sw & 0xFFF0) == 0x63C0)
			return true;
		else
			return false;
	}

	public static ResponseAPDU sendCommandAPDU(CommandAPDU cmdAPDU, CardChannel cc) throws CardTerminalException {
		CommandAPDU capdu = cmdAPDU;
		// Wrapping applies only while the channel is open and the reader is not doing PACE itself;
		// otherwise the command goes out unchanged.
		if(MBSecureChannel.getInstance().isOpened() && !MBSecureChannel.getInstance().isCardReaderPace())
			capdu = MBSecureChannel.getInstance().wrap(cmdAPDU, 0xFFFF);

		ResponseAPDU rsp = cc.sendCommandAPDU(capdu);

		// A response holding nothing but the two status bytes is returned as received, because
		// only responses with data are unwrapped.
		if(MBSecureChannel.getInstance().isOpened() && !MBSecureChannel.getInstance().isCardReaderPace() && ((rsp.getLength()-2) > 0)) {
			rsp = MBSecureChannel.getInstance().unwrap(rsp, 0xFFFF);
		}

		return rsp;
	}

	/**
	 * Hashes the three strings, concatenated in the platform default charset, with SHA-1. The
	 * first 16 hash bytes are then followed by three zero bytes and keyNo, and that block is
	 * hashed again. The first 16 bytes of the second hash become the DESede key. Only the low byte
	 * of keyNo is written, so keyNo 1 appends 00 00 00 01. The "BC" provider must already be
	 * registered, or NoSuchProviderException is thrown.
	 */
	public static SecretKey calculateBacKey(String docNr, String dateOfBirth, String dateOfExpiration, int keyNo) throws NoSuchAlgorithmException, NoSuchProviderException, IOException {
		byte[] derivationPostfix = new byte[3];
		MessageDigest md = MessageDigest.getInstance("SHA1", "BC"); //$NON-NLS-1$
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(docNr.getBytes());
		bos.write(dateOfBirth.getBytes());
		bos.write(dateOfExpiration.getBytes());

		byte[] mrzdata = bos.toByteArray();

		byte[] hash = md.digest(mrzdata);

		bos.reset();
		byte[] hash_trunked = new byte[16];
		System.arraycopy(hash, 0, hash_trunked, 0, hash_trunked.length);
		bos.write(hash_trunked);
		bos.write(derivationPostfix);
		bos.write(keyNo);

		hash = md.digest(bos.toByteArray());
		System.arraycopy(hash, 0, hash_trunked, 0, hash_trunked.length);

		return new SecretKeySpec(hash_trunked, "DESede"); //$NON-NLS-1$
	}

	public static byte[] hexToByte(String input) {
		return HexString.parseHexString(input);
	}

	public static String byteToHex(byte[] input) {
		return HexString.hexify(input);
	}

	public static String extractAAAlgFromDG15(byte[] dg15) throws ToolsException {
		TLVTree dg15tlv = new TLVTree(dg15);
		byte[] rsaOID = new byte[] { (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xF7, (byte) 0x0D, (byte) 0x01, (byte) 0x01, (byte) 0x01 };
		byte[] ecOID = new byte[] { (byte) 0x2A, (byte) 0x86, (byte) 0x48, (byte) 0xCE, (byte) 0x3D, (byte) 0x02, (byte) 0x01 };

		// Searches two nested SEQUENCE levels for the first OBJECT IDENTIFIER (tag 0x06). That
		// first identifier decides the result: an unrecognised one throws at once instead of the
		// search going on.
		for(TLVTree child : dg15tlv.getChildren()) {
			if(child.getTag() == (byte)0x30){ //Sequence
				for(TLVTree childchild : child.getChildren()) {
					if(childchild.getTag() == (byte)0x30){ //Sequence
						for(TLVTree childchildchild : childchild.getChildren()) {
							if(childchildchild.getTag() == (byte)0x6){
								byte[] algoid = childchildchild.getValue();

								if(Arrays.equals(algoid, rsaOID)) //RSA
									return "RSA";
								else if(Arrays.equals(algoid, ecOID)) //EC
									return "EC";
								else
									throw new ToolsException("Unknown Algorithm OID: ");
							}
						}
					}
				}
			}
		}
		throw new ToolsException("Could not find AA Algorithm");
	}

	/**
	 * Reads the modulus from the first TLV child and the exponent from the second. It then applies
	 * raw RSA with no padding, using the public key, to recover the signed block. Any failure is
	 * printed and null is returned, so callers must check for null.
	 */
	public static byte[] getPlainSignatureAA_RSA(byte[] aaPubkeyByte, byte[] encSig) {
		byte[] plain = null;
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA/ECB/NoPadding", new BouncyCastleProvider());	//$NON-NLS-1$

			TLVTree tlvt = new TLVTree(aaPubkeyByte);

			// BigInteger(byte[]) reads two's complement, so a modulus whose top bit is set needs a
			// leading zero byte to stay positive.
			BigInteger modulus = new BigInteger(tlvt.getChildren().get(0).getValue());
			BigInteger exponent = new BigInteger(tlvt.getChildren().get(1).getValue());

			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);
			KeyFactory fact = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
			PublicKey aaPubKey = fact.generatePublic(keySpec);

			cipher.init(Cipher.DECRYPT_MODE, aaPubKey);
			plain = cipher.doFinal(encSig);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return plain;
	}

	/**
	 * Expects one leading byte, then m1, then a 20-byte SHA-1 hash, then one trailing byte that is
	 * not read. For 128 bytes, m1 is bytes 1 to 106 and the hash is bytes 107 to 126. Input
	 * shorter than 22 bytes throws NegativeArraySizeException. The check passes when SHA-1(m1 ||
	 * challengem2) equals the embedded hash.
	 */
	public static boolean verifyAASignatureRSA(byte[] plain, byte[] challengem2) throws IOException, NoSuchAlgorithmException {
		int m1_length = plain.length - 22;
		byte[] m1 = new byte[m1_length];
		System.arraycopy(plain, 1, m1, 0, m1_length);
		byte[] h = new byte[20];
		System.arraycopy(plain, m1_length+1, h, 0, 20);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(m1);
		bos.write(challengem2);

		byte[] href = MessageDigest.getInstance("SHA1", new BouncyCastleProvider()).digest(bos.toByteArray()); //$NON-NLS-1$
		if(Arrays.equals(href, h))
			return true;

		return false;
	}

	/*
	 * Only works for uncompressed pubkey
	 */
	public static ECPublicKey ConvertToECPubKey(byte[] pubKey, ECParameterSpec paramSpec) throws NoSuchAlgorithmException, InvalidKeySpecException {


		// if uncompressed point convert
		int offset = 0;
		// An odd length with a leading 04 marks the prefixed form, so the coordinates start one
		// byte in.
		if (pubKey.length % 2 == 1 && pubKey[0] == 4) { // uncompressed
			offset = 1;
		}

		// Coordinate size is the order's bit length rounded up to whole bytes; 256 bits gives 32,
		// so a 65-byte key has X at bytes 1 to 32 and Y at bytes 33 to 64.
		int keySizeByte = (paramSpec.getOrder().bitLength() + 7) / 8;
		byte[] bX = new byte[keySizeByte];
		byte[] bY = new byte[keySizeByte];
		try {
			System.arraycopy(pubKey, offset, bX, 0, keySizeByte);
			System.arraycopy(pubKey, keySizeByte + offset, bY, 0, keySizeByte);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
			// When the input is shorter than two full coordinates, it is split into two halves of
			// its own length.
			keySizeByte = pubKey.length / 2;
			bX = new byte[keySizeByte];
			bY = new byte[keySizeByte];
			System.arraycopy(pubKey, offset, bX, 0, keySizeByte);
			System.arraycopy(pubKey, keySizeByte + offset, bY, 0, keySizeByte);
		}

		BigInteger x = new BigInteger(1, bX);
		BigInteger y = new BigInteger(1, bY);

		ECPoint w = new ECPoint(x, y);
		ECPublicKeySpec newKeySpec = new ECPublicKeySpec(w, paramSpec);

		KeyFactory keyFactory = KeyFactory.getInstance("EC", new BouncyCastleProvider()); //$NON-NLS-1$

		ECPublicKey resultPubKey = (ECPublicKey) keyFactory.generatePublic(newKeySpec);

		return resultPubKey;
	}


	/**
	 * Turns a raw big-endian scalar into a JCA private key on the given curve parameters, read as
	 * an unsigned number.
	 */
	public static ECPrivateKey ConvertToECPrivKey(byte[] privKey, ECParameterSpec paramSpec) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// if uncompressed point convert
		int offset = 0;
		if (privKey.length % 2 == 1 && privKey[0] == 4) { // uncompressed
			offset = 1;
		}

		// Rounded up to whole bytes as in the public-key path, so an order of 521 bits gives 66
		// bytes. Only bX becomes the private scalar; bY is never read.
		int keySizeByte = (paramSpec.getOrder().bitLength() + 7) / 8;
		byte[] bX = new byte[keySizeByte];
		byte[] bY = new byte[keySizeByte];
		try {
			System.arraycopy(privKey, offset, bX, 0, keySizeByte);
			System.arraycopy(privKey, keySizeByte + offset, bY, 0, keySizeByte);
		} catch (ArrayIndexOutOfBoundsException e) {
			// A plain scalar, at most one coordinate long, is the private key as it stands.
			bX = Arrays.copyOfRange(privKey, offset, privKey.length);
		}
		BigInteger x = new BigInteger(1, bX);

		ECPrivateKeySpec newprivkeyspec = new ECPrivateKeySpec(x, paramSpec);

		KeyFactory keyFactory = KeyFactory.getInstance("EC", new BouncyCastleProvider()); //$NON-NLS-1$

		ECPrivateKey resultPrivKey = (ECPrivateKey) keyFactory.generatePrivate(newprivkeyspec);

		return resultPrivKey;
	}

	public static byte[] GetUncompressedKey(final ECPublicKey pubkey) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			final byte[] xVal = pubkey.getW().getAffineX().toByteArray();
			final byte[] yVal = pubkey.getW().getAffineY().toByteArray();

			// toByteArray may add a sign byte or drop leading zeros, so each coordinate is
			// normalised to exactly keyLength bytes.
			final int keyLength = (pubkey.getParams().getOrder().bitLength() + 7) / 8;

			byte[] xValTmp;
			// A value whose top bit is set gets one extra zero byte from toByteArray; with
			// keyLength 32 that is 33 bytes, so the first is dropped.
			if (xVal.length == keyLength + 1) {
				xValTmp = new byte[keyLength];
				System.arraycopy(xVal, 1, xValTmp, 0, xValTmp.length);
			} else {
				xValTmp = xVal;
			}

			byte[] yValTmp;
			if (yVal.length == keyLength + 1) {
				yValTmp = new byte[yVal.length-1];
				System.arraycopy(yVal, 1, yValTmp, 0, yValTmp.length);
			} else {
				yValTmp = yVal;
			}

			// Short values are left-padded with zeros; a 31-byte X gets one zero in front. bos is
			// reset first because it accumulates.
			if (xValTmp.length < keyLength) {
				bos.reset();
				int difference = keyLength - xValTmp.length;
	            for (int i = 0; i < difference; i++) {
	            	bos.write((byte) 0);
	            }
	            bos.write(xValTmp);
	            xValTmp = bos.toByteArray();
			}

			if (yValTmp.length < keyLength) {
				bos.reset();
				int difference = keyLength - yValTmp.length;
	            for (int i = 0; i < difference; i++) {
	            	bos.write((byte) 0);
	            }
	            bos.write(yValTmp);
	            yValTmp = bos.toByteArray();
			}

			// The result is 04 || X || Y, that is 1 + 2 * keyLength bytes, or 65 when keyLength is
			// 32.
			bos.reset();
			bos.write(0x04);
			bos.write(xValTmp);
			bos.write(yValTmp);
			return bos.toByteArray();
		}
	}

	/**
	 * Returns only X, normalised to keyLength bytes in the same way as in GetUncompressedKey, with
	 * no prefix byte.
	 */
	public static byte[] GetCompressedKey(final ECPublicKey pubkey) throws IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			final byte[] xVal = pubkey.getW().getAffineX().toByteArray();

			final int keyLength = (pubkey.getParams().getOrder().bitLength() + 7) / 8;

			byte[] xValTmp;
			if (xVal.length == keyLength + 1) {
				xValTmp = new byte[keyLength];
				System.arraycopy(xVal, 1, xValTmp, 0, xValTmp.length);
			} else {
				xValTmp = xVal;
			}

			if (xValTmp.length < keyLength) {
				bos.reset();
				int difference = keyLength - xValTmp.length;
	            for (int i = 0; i < difference; i++) {
	            	bos.write((byte) 0);
	            }
	            bos.write(xValTmp);
	            xValTmp = bos.toByteArray();
			}

			return xValTmp;
		}
	}

	/**
	 * Right-aligns the last four bytes of c and pads on the left with zeros: 01 02 gives 00 00 01
	 * 02, a longer array keeps only its last four bytes, and an empty one gives all zeros.
	 */
	public static byte[] Get32Bit_BigEndian(byte[] c) {

		byte[] result = new byte[4];

		for (int i=0; i<4; i++) {
			if (c.length + i >= 4) {
				result[i] = c[c.length + i -4];
			} else {
				result[i] = (byte) 0x00;
			}
		}
		return result;
	}

	public static byte[] Get32Bit_BigEndian(int c) {

		byte[] t = new byte[1];

		// Only the low byte of c survives the cast, so 0x1234 gives 00 00 00 34.
		t[0] = (byte) c;

		return Get32Bit_BigEndian(t);
	}
}
