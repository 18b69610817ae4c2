/*
 * Helpers for PACE: MACing the authentication token, mapping an elliptic-curve generator with a
 * nonce, deriving session keys and choosing a preferred protocol OID. Both
 * GetMacFromAuthenticationToken overloads encode a public key with the OID into a 7F49 object, MAC
 * it and keep 8 bytes, padding through padForDes only for DESede. GetMappedGenerator relies on
 * DoubleAndAddECPoint, which calls DoubleECPoint and AddECPoint. These point helpers work on
 * affine coordinates held in two-element BigInteger arrays, with index 0 as x and index 1 as y,
 * and reduce their results modulo prime.
 */
package de.zaltevik.mw.protocol.util;

import de.zaltevik.mw.egov.ifc.EgovException;
import de.zaltevik.mw.util.MWUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

import opencard.core.util.HexString;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PaceUtil {

	protected PaceUtil() {}
	
	public static byte[] GetMacFromAuthenticationToken (ECPublicKey pubkey, SecretKey kmac, byte[] oidBytes, String macAlgorithm) throws EgovException, IOException, NoSuchAlgorithmException, InvalidKeyException
	{
		
	    // Coordinate size in bytes is taken from the curve order, rounded up: a 256-bit order
	    // gives 32, so X and Y together take 64 bytes.
	    int pubKeySize = (pubkey.getParams().getOrder().bitLength() + 7) / 8;

	    Mac signer = null;
	    // Only exactly "AES" selects CMAC; every other value uses the ISO 9797 algorithm 3 MAC
	    // from Bouncy Castle.
	    if (macAlgorithm.equals("AES"))
		{
			signer = Mac.getInstance("AESCMAC");
		}else
		{
			signer = Mac.getInstance("ISO9797ALG3MAC", new BouncyCastleProvider());
		}
		
		signer.init(kmac);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(HexString.parseHexString("7F49"));
		// The outer length counts tag 06 and its length byte (2), the OID, then tag 86, its length
		// byte and the 04 prefix (3), then X and Y. With a 10-byte OID and 32-byte coordinates
		// this is 79.
		bos.write(2+oidBytes.length+1+1+1+(pubKeySize*2));
		bos.write(HexString.parseHexString("06"));
		bos.write(oidBytes.length);
		bos.write(oidBytes);
		bos.write(HexString.parseHexString("86"));
		bos.write(1+(pubKeySize*2));
		// 04 precedes X and then Y, each encoded by MWUtil.fetoOS at pubKeySize bytes.
		bos.write(HexString.parseHexString("04"));
		bos.write(MWUtil.fetoOS(pubkey.getW().getAffineX(), pubKeySize));
		bos.write(MWUtil.fetoOS(pubkey.getW().getAffineY(), pubKeySize));
		byte[] dataToSign = bos.toByteArray();
		// Padding is added only for "DESede"; CMAC pads internally.
		if (macAlgorithm.equals("DESede"))
		{
			dataToSign = padForDes(dataToSign);
		}

		byte[] terminalMacFull = signer.doFinal(dataToSign);
		byte[] terminalMac8Byte = new byte[8];

		System.arraycopy(terminalMacFull, 0, terminalMac8Byte, 0, 8);
		return terminalMac8Byte;
	}

	/**
	 * Builds the same token as the ECPublicKey overload, but the given key bytes go into tag 86
	 * unchanged, so the outer length is 2 + OID length + 2 + key length.
	 */
	public static byte[] GetMacFromAuthenticationToken (byte[] pubkey, SecretKey kmac, byte[] oidBytes, String macAlgorithm) throws EgovException, IOException, NoSuchAlgorithmException, InvalidKeyException
	{
		
	    Mac signer = null;
	    if (macAlgorithm.equals("AES"))
		{
			signer = Mac.getInstance("AESCMAC");
		}else
		{
			signer = Mac.getInstance("ISO9797ALG3MAC", new BouncyCastleProvider());
		}
		
		signer.init(kmac);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(HexString.parseHexString("7F49"));
		bos.write(2+oidBytes.length+1+1+(pubkey.length));
		bos.write(HexString.parseHexString("06"));
		bos.write(oidBytes.length);
		bos.write(oidBytes);
		bos.write(HexString.parseHexString("86"));
		bos.write(pubkey.length);
		bos.write(pubkey);
		byte[] dataToSign = bos.toByteArray();
		if (macAlgorithm.equals("DESede"))
		{
			dataToSign = padForDes(dataToSign);
		}

		byte[] terminalMacFull = signer.doFinal(dataToSign);
		byte[] terminalMac8Byte = new byte[8];

		System.arraycopy(terminalMacFull, 0, terminalMac8Byte, 0, 8);
		return terminalMac8Byte;
	}





	/**
	 * Appends 0x80 and then zeros up to the next multiple of 8, always adding at least one byte. A
	 * 13-byte input gets 0x80 and two zeros (16 bytes); a 16-byte input gets a full extra block
	 * (24 bytes).
	 */
	private static byte[] padForDes(byte[] inputByte) throws IOException
	{
		// Ingesamt muss ein Vielfaches von 8 bytes entstehen
		int missingByte = (8 - inputByte.length %8) %8;
		// bis 8 muss es also aufgefüllt werden
		if (missingByte == 0) missingByte=8; //MAC ist bereits vollständig
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(inputByte);
		bos.write(0x80);
		//Das eine g0 wurde schon abgezogen und ist das byte 0x80 welches jetzt in der zstellle folgt
		for (int i=1; i<missingByte; i++)
			bos.write(0x00);
		return bos.toByteArray();
	}


	
    /**
     * Tangent doubling uses lambda = (3x^2 + a) / (2y), x' = lambda^2 - 2x and y' = lambda(x - x')
     * - y, each reduced mod prime so that negative differences wrap. On y^2 = x^3 + 2x + 2 over
     * 17, P = (5,1) gives lambda = 13 and 2P = (6,3). A point with y = 0 has no inverse of 2y, and
     * modInverse throws.
     */
    public static BigInteger[] DoubleECPoint (BigInteger[] P, BigInteger pA, BigInteger prime)
	{
		BigInteger[] r = new BigInteger[2];

		BigInteger two = new BigInteger("2");
		BigInteger three = new BigInteger("3");
		
		BigInteger lambda = P[0].modPow(two, prime).multiply(three).mod(prime).add(pA).mod(prime).multiply(P[1].add(P[1]).modInverse(prime)).mod(prime);
		r[0] = lambda.modPow(two, prime).subtract(two.multiply(P[0]).mod(prime)).mod(prime);
		r[1] = (lambda.multiply(P[0].subtract(r[0])).mod(prime)).subtract(P[1]).mod(prime);
		return r;
		
	}

	/**
	 * Chord addition with lambda = (y2 - y1) / (x2 - x1); equal points are doubled. P and -P have
	 * equal x coordinates and nothing to invert, and modInverse throws.
	 */
	public static BigInteger[] AddECPoint (BigInteger[] P, BigInteger[] Q, BigInteger pA, BigInteger prime)
	{
		// Arrays.equals compares the coordinates by value, so equal points held in separate arrays
		// still take the doubling path.
		if (Arrays.equals(P, Q))
		{
			return DoubleECPoint(P, pA, prime);
		}
	    BigInteger[] r = new BigInteger[2];
		BigInteger two = new BigInteger("2");
		BigInteger lambda = Q[1].subtract(P[1]).mod(prime).multiply(Q[0].subtract(P[0]).modInverse(prime)).mod(prime);
		r[0] = lambda.modPow(two,prime).subtract(P[0]).subtract(Q[0]).mod(prime);
		r[1] = (lambda.multiply(P[0].subtract(r[0])).mod(prime)).subtract(P[1]).mod(prime);
	    return r;
	}


	/**
	 * Left-to-right double-and-add. The bit loop stops before the leading 1 bit, because r already
	 * starts at P. For example, n = 5 (binary 101) gives bits "01": double to 2P, then double to
	 * 4P and add to reach 5P; n = 1 gives no bits and P itself.
	 */
	public static BigInteger[] DoubleAndAddECPoint (BigInteger n, BigInteger[] P, BigInteger pA, BigInteger prime)
	{
		// r starts as the same array as P, and the helpers return fresh arrays, so P stays intact
		// for each addition. An n of 1 or less leaves bits empty, and the method returns P.
		BigInteger[] r = P;
		BigInteger two = new BigInteger("2");
		String bits = "";
		while (n.compareTo(BigInteger.ONE) > 0) {
		    // Prepending each low bit leaves bits ordered from most to least significant, without
		    // the leading 1.
		    if ((n.mod(two)).equals(BigInteger.ONE))
			{
				bits = "1"+bits;
			}else
			{
				bits = "0"+bits;
			}
			n = n.divide(two);
		}
		for (int i=0; i< bits.length(); i++)
		{
            //double
		    r = DoubleECPoint(r, pA, prime);
			if (bits.charAt(i) == '1')
			{
		       r = AddECPoint( r, P, pA, prime);
			}
		}
	    return r;
	}

	public static ECPoint GetMappedGenerator(byte[] decrNonce, BigInteger[] hECDH, ECPoint oldGenerator, BigInteger pA, BigInteger pB, BigInteger prime) throws EgovException
	{
		// The decrypted nonce is read as an unsigned big-endian integer s, and the mapped
		// generator becomes s·G + H.
		BigInteger n = new BigInteger(1, decrNonce);
		BigInteger[] oldGenInt = new BigInteger[2];
		oldGenInt[0] = oldGenerator.getAffineX();
		oldGenInt[1] = oldGenerator.getAffineY();
		BigInteger[] newGenerator = DoubleAndAddECPoint(n, oldGenInt, pA, prime);
		//Add hECDH......
		newGenerator = AddECPoint(newGenerator,hECDH, pA, prime);

		ECPoint gMap = new ECPoint(newGenerator[0], newGenerator[1]);

		// Abfangen das der Punkt errechnet wurde der auch wirklich auf der Kurve liegt (Sicherheitsproblem!)
		if (! newGenerator[1].pow(2).mod(prime).equals(newGenerator[0].pow(3).add(pA.multiply(newGenerator[0]).mod(prime).add(pB)).mod(prime)))
		{
			throw new EgovException("The Calculated Point (GMAP) is no element of the curve");
		}
		return gMap;
	}
	
	
	/**
	 * lengthByte 1 and 2 both give the first 16 bytes of SHA-1, 3 the first 24 bytes of SHA-256,
	 * and 4 the full 32-byte SHA-256. Other values, or a digest the runtime lacks, return null.
	 * The hash input is k followed by the bytes that MWUtil.Get32Bit_BigEndian returns for c.
	 */
	public static byte[] KDF (byte[] k, byte c, byte lengthByte) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
		if (lengthByte == 1) 
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] resKey = new byte[16];
			bos.write(k);
			bos.write(MWUtil.Get32Bit_BigEndian(c));
			byte[] hashKey = sha.digest(bos.toByteArray());
			System.arraycopy(hashKey, 0, resKey, 0, 16);
			return resKey;
		}
		else if (lengthByte == 2)
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] resKey = new byte[16];
			bos.write(k);
			bos.write(MWUtil.Get32Bit_BigEndian(c));
			byte[] hashKey = sha.digest(bos.toByteArray());
			System.arraycopy(hashKey, 0, resKey, 0, 16);
			return resKey;
		}			
		else if (lengthByte == 3)
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] resKey = new byte[24];
			bos.write(k);
			bos.write(MWUtil.Get32Bit_BigEndian(c));
			byte[] hashKey = sha.digest(bos.toByteArray());
			System.arraycopy(hashKey, 0, resKey, 0, 24);
			return resKey;			
		}else if (lengthByte == 4) 
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			bos.write(k);
			bos.write(MWUtil.Get32Bit_BigEndian(c));
			byte[] hashinput = bos.toByteArray();		
			byte[] hashKey = sha.digest(hashinput);
			return hashKey;			
		}
		else
		{
			return null;
		}
		}catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	}

	public static String getBestPACEOID(String[] pOIDs)
	{
		HashMap<String, Integer> preferedProtocolList = new HashMap<String, Integer>();

		if ( (pOIDs == null) || ( pOIDs.length == 0) )
		{
			return null;
		}else
		{
			// A lower number means a higher preference.
			preferedProtocolList.put("0.4.0.127.0.7.2.2.4.6.4", 1);
			preferedProtocolList.put("0.4.0.127.0.7.2.2.4.6.3", 2);
			preferedProtocolList.put("0.4.0.127.0.7.2.2.4.6.2", 3);
			preferedProtocolList.put("0.4.0.127.0.7.2.2.4.2.4", 4);
			preferedProtocolList.put("0.4.0.127.0.7.2.2.4.2.3", 5);
			preferedProtocolList.put("0.4.0.127.0.7.2.2.4.2.2", 6);
			preferedProtocolList.put("0.4.0.127.0.7.2.2.4.2.1", 7);

			// set the highest Value
			int currentValue = 99;
			// Starting at 99, above every rank, lets the first known OID win. The strict
			// comparison keeps the earlier entry on ties. For example, an array holding ...4.2.2
			// (rank 6) and then ...4.6.3 (rank 2) returns the second entry.
			int currentIndex = -1;

			for (int i=0; i< pOIDs.length; i++)
			{
				Integer tmpInt = preferedProtocolList.get(pOIDs[i]);
				/* if the value is found in the collection and has a lower value than than the current
				 * set the index to the new best found (based on the preferedProtocolmist)
				 */
				if ( (tmpInt != null) && (tmpInt.intValue() < currentValue))
				{
					currentValue = tmpInt.intValue();
					currentIndex = i;
				}
			}

			/* When only unknown PACE-OIDs are present, null is returned.
			 */
			if (currentIndex != -1)
			{
				return pOIDs[currentIndex];
			}else
			{
				return null;
			}
		}
	}




	

}
