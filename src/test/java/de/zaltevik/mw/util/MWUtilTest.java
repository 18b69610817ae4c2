/*
 * Checks the helpers of MWUtil against values computed by hand or through the JCA. The values
 * covered are data-group lengths from their first bytes, fixed-length octet strings of field
 * elements, private-key rebuilding, BAC key derivation and RSA Active Authentication. The tests
 * are independent of each other and use no card.
 */
package de.zaltevik.mw.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.Test;

class MWUtilTest {

	@Test
	void lengthOfADataGroupFromItsFirstBytes() {
		// The total counts tag, length and content bytes. 61 0F is 1 + 1 + 15 = 17. With 61 82 01
		// 28, the content is 0x0128 = 296 bytes plus 1 tag byte and 3 length bytes, giving 300.
		// For 5F 1F 03, the two-byte tag plus one length byte plus 3 content bytes gives 6.
		assertEquals(17, MWUtil.getLengthDG(new byte[] { 0x61, 0x0F }));
		assertEquals(300, MWUtil.getLengthDG(new byte[] { 0x61, (byte) 0x82, 0x01, 0x28 }));
		assertEquals(6, MWUtil.getLengthDG(new byte[] { 0x5F, 0x1F, 0x03 }));
	}

	@Test
	void fieldElementsBecomeOctetStringsOfTheGivenLength() throws Exception {
		// The value is left-padded with zeros to the length; 256 needs two bytes, so a length of 1
		// throws IOException.
		assertArrayEquals(new byte[] { 0, 0, (byte) 0xFF }, MWUtil.fetoOS(BigInteger.valueOf(255), 3));
		assertArrayEquals(new byte[] { 1, 0 }, MWUtil.fetoOS(BigInteger.valueOf(256), 2));
		assertThrows(IOException.class, () -> MWUtil.fetoOS(BigInteger.valueOf(256), 1));
	}

	@Test
	void aPrivateKeyIsTheWholeScalarAlsoOnCurvesOfUnevenOrderLength() throws Exception {
		for (String curve : new String[] { "secp256r1", "secp521r1" }) {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
			gen.initialize(new ECGenParameterSpec(curve));
			ECPrivateKey key = (ECPrivateKey) gen.generateKeyPair().getPrivate();
			// The order of secp521r1 has 521 bits, so (521 + 7) / 8 = 66 bytes; the scalar must
			// come back whole from that length.
			byte[] scalar = MWUtil.fetoOS(key.getS(), (key.getParams().getOrder().bitLength() + 7) / 8);
			assertEquals(key.getS(), MWUtil.ConvertToECPrivKey(scalar, key.getParams()).getS(), curve);
		}
	}

	@Test
	void bacKeySeedAsIcaoDerivesIt() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		byte[] seed = new byte[16];
		// The key seed is the first 16 bytes of SHA-1 over the three MRZ fields concatenated.
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest("L898902C<369080619406236".getBytes()), 0, seed, 0, 16);
		assertEquals("239AB9CB282DAF66231DC5A4DF6BFBAE", MWUtil.byteToHex(seed));
		byte[] expected = new byte[16];
		// The expected key is the first 16 bytes of SHA-1 over the seed plus counter 00000001.
		// Comparing getEncoded directly shows the bytes come back as derived.
		System.arraycopy(MessageDigest.getInstance("SHA-1").digest(MWUtil.hexToByte("239AB9CB282DAF66231DC5A4DF6BFBAE00000001")), 0, expected, 0, 16);
		assertArrayEquals(expected, MWUtil.calculateBacKey("L898902C<3", "6908061", "9406236", 1).getEncoded());
	}

	@Test
	void activeAuthenticationSignatureChecksAgainstTheChallenge() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		byte[] challenge = { 1, 2, 3, 4, 5, 6, 7, 8 };
		// A 1024-bit key gives a 128-byte block: header 6A, 106 bytes of M1, 20 of SHA-1 and
		// trailer BC, 1 + 106 + 20 + 1 = 128.
		byte[] m1 = new byte[128 - 22];
		m1[0] = 0x4A;
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		plain.write(0x6A);
		plain.write(m1);
		plain.write(MessageDigest.getInstance("SHA-1").digest(Arrays.concatenate(m1, challenge)));
		plain.write(0xBC);
		// Raw RSA with the private key forms the signature over the block.
		Cipher signer = Cipher.getInstance("RSA/ECB/NoPadding");
		signer.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
		byte[] signature = signer.doFinal(plain.toByteArray());

		// The public key goes in as a DER SEQUENCE of modulus and exponent.
		byte[] rsaKey = new DERSequence(new ASN1Integer[] { new ASN1Integer(pub.getModulus()), new ASN1Integer(pub.getPublicExponent()) }).getEncoded();
		byte[] recovered = MWUtil.getPlainSignatureAA_RSA(rsaKey, signature);
		assertTrue(MWUtil.verifyAASignatureRSA(recovered, challenge));
		// The recovered hash matches only the real challenge; eight zero bytes fail.
		assertFalse(MWUtil.verifyAASignatureRSA(recovered, new byte[8]));

		// DG15 wraps the encoded key in tag 6F with the long-form length 81 followed by one length
		// byte.
		byte[] dg15 = Arrays.concatenate(new byte[] { 0x6F, (byte) 0x81, (byte) pub.getEncoded().length }, pub.getEncoded());
		assertEquals("RSA", MWUtil.extractAAAlgFromDG15(dg15));
	}
}
