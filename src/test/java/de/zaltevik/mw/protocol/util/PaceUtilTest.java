/*
 * Checks PaceUtil and CAUtil against independent computations, with no card involved. The results
 * compared are derived key lengths and values against SHA-1, point multiplication against
 * BouncyCastle, the choice of the best PACE OID, and chip authentication key pairs on given domain
 * parameters. The tests share only the constant secret.
 */
package de.zaltevik.mw.protocol.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.zaltevik.mw.protocol.container.ChipAuthenticationDomainParameter;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.Test;

class PaceUtilTest {

	private static final byte[] SECRET = { 1, 2, 3, 4, 5, 6, 7, 8 };

	@Test
	void kdfLengthFollowsTheLastOidByte() throws Exception {
		// The expected key is SHA-1 over the secret followed by the 32-bit big-endian counter
		// 00000003, cut to 16 bytes.
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 3 });
		assertArrayEquals(Arrays.copyOf(sha1, 16), PaceUtil.KDF(SECRET, (byte) 3, (byte) 1));
		// The last OID byte sets the key length: 1 and 2 give 16 bytes, 3 gives 24, 4 gives 32,
		// and 5 gives null.
		assertEquals(16, PaceUtil.KDF(SECRET, (byte) 1, (byte) 2).length);
		assertEquals(24, PaceUtil.KDF(SECRET, (byte) 1, (byte) 3).length);
		assertEquals(32, PaceUtil.KDF(SECRET, (byte) 1, (byte) 4).length);
		assertNull(PaceUtil.KDF(SECRET, (byte) 1, (byte) 5));

		// CAUtil takes the readable protocol name, and its cipher part sets the length the same
		// way. AES-256 therefore yields the same key as PaceUtil with last byte 4, and an unknown
		// 512 gives null.
		assertEquals(16, CAUtil.KDF(SECRET, (byte) 1, "id-CA-ECDH-3DES-CBC-CBC").length);
		assertEquals(24, CAUtil.KDF(SECRET, (byte) 1, "id-CA-ECDH-AES-CBC-CMAC-192").length);
		assertArrayEquals(PaceUtil.KDF(SECRET, (byte) 2, (byte) 4), CAUtil.KDF(SECRET, (byte) 2, "id-CA-ECDH-AES-CBC-CMAC-256"));
		assertNull(CAUtil.KDF(SECRET, (byte) 1, "id-CA-ECDH-AES-CBC-CMAC-512"));
	}

	@Test
	void doubleAndAddAgreesWithBouncyCastle() {
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
		BigInteger a = spec.getCurve().getA().toBigInteger();
		BigInteger p = spec.getCurve().getField().getCharacteristic();
		BigInteger[] g = { spec.getG().getAffineXCoord().toBigInteger(), spec.getG().getAffineYCoord().toBigInteger() };
		// For n = 2 the ladder does one doubling. For 5 (binary 101) it does doublings and an
		// addition. The 30-digit value runs a long ladder over many bits.
		for (BigInteger n : new BigInteger[] { BigInteger.valueOf(2), BigInteger.valueOf(5), new BigInteger("123456789012345678901234567890") }) {
			ECPoint expected = spec.getG().multiply(n).normalize();
			// g is the affine base point {x, y}, and the result comes back as affine {x, y}.
			// BouncyCastle's point is normalized first so that its affine coordinates compare.
			BigInteger[] actual = PaceUtil.DoubleAndAddECPoint(n, g, a, p);
			assertEquals(expected.getAffineXCoord().toBigInteger(), actual[0], n.toString());
			assertEquals(expected.getAffineYCoord().toBigInteger(), actual[1], n.toString());
		}
	}

	@Test
	void prefersCamThenTheLongerKeys() {
		// A CAM OID (arc 6) beats a GM OID (arc 2) even with a shorter key. Among GM OIDs the
		// higher last arc wins: 3 (AES-192) beats 1 (3DES). Strings outside the table are ignored,
		// and no match gives null.
		assertEquals("0.4.0.127.0.7.2.2.4.6.2", PaceUtil.getBestPACEOID(new String[] { "0.4.0.127.0.7.2.2.4.2.4", "0.4.0.127.0.7.2.2.4.6.2" }));
		assertEquals("0.4.0.127.0.7.2.2.4.2.3", PaceUtil.getBestPACEOID(new String[] { "1.2.3", "0.4.0.127.0.7.2.2.4.2.1", "0.4.0.127.0.7.2.2.4.2.3" }));
		assertNull(PaceUtil.getBestPACEOID(new String[] { "1.2.3" }));
		assertNull(PaceUtil.getBestPACEOID(new String[0]));
	}

	@Test
	void chipAuthenticationKeysLieOnTheGivenDomainParameters() throws Exception {
		// the card services register BouncyCastle, which offers ECDH key pairs, before this is used
		Security.addProvider(new BouncyCastleProvider());
		ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("brainpoolP256r1");
		// The domain parameters of brainpoolP256r1 are passed as a, b, p, the uncompressed base
		// point, the order and the cofactor.
		ChipAuthenticationDomainParameter param = new ChipAuthenticationDomainParameter("id-CA-ECDH-AES-CBC-CMAC-128",
				spec.getCurve().getA().toBigInteger(), spec.getCurve().getB().toBigInteger(), spec.getCurve().getField().getCharacteristic(),
				spec.getG().getEncoded(false), spec.getN(), spec.getH().intValue(), null, 1);
		// The base point bytes are decoded back into the curve's y coordinate, and the protocol
		// name yields AES as the key algorithm.
		assertEquals(spec.getG().getAffineYCoord().toBigInteger(), param.getEcBase().getAffineY());
		assertEquals("AES", param.getKeyAlgorithm());
		// The generated public key must share the curve order and lie on the curve, checked by
		// rebuilding the point from its affine coordinates.
		KeyPair pair = CAUtil.generateKeyPair(param);
		ECPublicKey pub = (ECPublicKey) pair.getPublic();
		assertEquals(spec.getN(), pub.getParams().getOrder());
		assertEquals(true, spec.getCurve().createPoint(pub.getW().getAffineX(), pub.getW().getAffineY()).isValid());

		// Index 1 is the OID with last arc 3, preferred over last arc 1; with no known OID the
		// result is -1.
		assertEquals(1, ChipAuthenticationDomainParameter.getIndexOfBestProtocol(new String[] { "0.4.0.127.0.7.2.2.3.2.1", "0.4.0.127.0.7.2.2.3.2.3" }));
		assertEquals(-1, ChipAuthenticationDomainParameter.getIndexOfBestProtocol(new String[] { "1.2" }));
	}
}
