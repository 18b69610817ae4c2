/*
 * Derives ephemeral key pairs and symmetric keys for chip authentication. generateKeyPair picks DH
 * or ECDH from the domain parameter's OID and initializes the generator with that parameter's
 * spec. KDF hashes a secret together with a counter byte and cuts the digest to the key length
 * named by the OID suffix.
 */
package de.zaltevik.mw.protocol.util;

import de.zaltevik.mw.protocol.container.ChipAuthenticationDomainParameter;
import de.zaltevik.mw.util.MWUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CAUtil {

	protected CAUtil() {
	}
	

	
	public static KeyPair generateKeyPair (ChipAuthenticationDomainParameter caParam) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
	{
		String dhAlgorithm = "DH"; //default
		// Any OID string containing "ECDH" switches to ECDH; every other OID keeps DH.
		if (caParam.getCaOID().contains("ECDH"))
		{
			dhAlgorithm = "ECDH";
		}
		KeyPairGenerator kpgen = KeyPairGenerator.getInstance(dhAlgorithm);
		kpgen.initialize(caParam.getEcParamSpec());
		KeyPair ephemeralKeyPair = kpgen.generateKeyPair();
		return ephemeralKeyPair;
	}
	


	public static byte[] KDF (byte[] k, byte c, String oid) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
		// The suffix picks the key: "CBC" or "128" gives the first 16 bytes of SHA-1, "192" the
		// first 24 bytes of SHA-256, and "256" all 32 bytes of SHA-256. Any other suffix, or a
		// digest the runtime lacks, yields null.
		if (oid.endsWith("CBC") || oid.endsWith("128")) 
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			byte[] resKey = new byte[16];
			bos.write(k);
			bos.write(MWUtil.Get32Bit_BigEndian(c));
			byte[] hashKey = sha.digest(bos.toByteArray());
			System.arraycopy(hashKey, 0, resKey, 0, 16);
			return resKey;
		}
		else if (oid.endsWith("192"))
		{
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			byte[] resKey = new byte[24];
			bos.write(k);
			bos.write(MWUtil.Get32Bit_BigEndian(c));
			byte[] hashKey = sha.digest(bos.toByteArray());
			System.arraycopy(hashKey, 0, resKey, 0, 24);
			return resKey;			
		}else if (oid.endsWith("256")) 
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



	

}
