package de.zaltevik.mw.protocol.container;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.util.HashMap;

/**
 * Container for CAdomainParameter
 */
public class ChipAuthenticationDomainParameter {

	private boolean isECC;

	/**
	 * objectidentifier
	 */
	private String caOID;

	// elliptische kurve
	/**
	 * elliptische kurve, ec a
	 */
	private BigInteger ecA;

	/**
	 * elliptische kurve, ec b
	 */
	private BigInteger ecB;

	/**
	 * elliptische kurve, ec p
	 */
	private BigInteger ecP;

	/**
	 * elliptische kurve, ec base point
	 */
	private ECPoint ecBase;

	/**
	 * elliptische kurve, ec order
	 */
	private BigInteger ecOrder;

	/**
	 * elliptische kurve, ec cofactor
	 */
	private int ecCoFactor;

	private byte[] publicKey;
	private ECParameterSpec ecParamSpec;

	private int keyID = -1;

	public ChipAuthenticationDomainParameter(String pOID,
			BigInteger pA, BigInteger pB, BigInteger pP, byte[] pBase,
			BigInteger pOrder, int pCofactor, byte[] pPublicKey, int pKeyID) {
		caOID = pOID;
		ecP = pP;
		ecA = pA;
		ecB = pB;
		ecOrder = pOrder;
		ecCoFactor = pCofactor;
		publicKey = pPublicKey;
		keyID = pKeyID;

		// pBase is taken as one leading byte followed by X and Y of equal length. For 65 bytes: X
		// is bytes 1..32 and Y bytes 33..64 (65 / 2 = 32). With an even length the last byte is
		// never used.
		byte[] ecXByte = new byte[pBase.length / 2];
		byte[] ecYByte = new byte[pBase.length / 2];
		System.arraycopy(pBase, 1, ecXByte, 0, pBase.length / 2);
		System.arraycopy(pBase, 1 + pBase.length / 2, ecYByte, 0, pBase.length / 2);

		ECField ecField = new ECFieldFp(ecP);
		// Both coordinates are read as unsigned big-endian.
		ecBase = new ECPoint(new BigInteger(1, ecXByte), new BigInteger(1, ecYByte));
		EllipticCurve ecCurve = new EllipticCurve(ecField, ecA, ecB);
		// Built once from the constructor values; the setters below change neither ecParamSpec nor
		// ecBase, so they can drift out of step with it.
		ecParamSpec = new ECParameterSpec(ecCurve, ecBase, ecOrder, ecCoFactor);

		// Always true after construction; only setECC changes it.
		isECC = true;
	}

	/**
	 * @return the isECC
	 */
	public boolean isECC() {
		return isECC;
	}

	/**
	 * @param isECC the isECC to set
	 */
	public void setECC(boolean isECC) {
		this.isECC = isECC;
	}

	/**
	 * @return the caOID
	 */
	public String getCaOID() {
		return caOID;
	}

	/**
	 * @param caOID the caOID to set
	 */
	public void setCaOID(String caOID) {
		this.caOID = caOID;
	}

	/**
	 * @return the ecA
	 */
	public BigInteger getEcA() {
		return ecA;
	}

	/**
	 * @param ecA the a to set
	 */
	public void setEcA(BigInteger ecA) {
		this.ecA = ecA;
	}

	/**
	 * @return the ecB
	 */
	public BigInteger getEcB() {
		return ecB;
	}

	/**
	 * @param ecB the b to set
	 */
	public void setEcB(BigInteger ecB) {
		this.ecB = ecB;
	}

	/**
	 * @return the ecP
	 */
	public BigInteger getEcP() {
		return ecP;
	}

	/**
	 * @param ecP the p to set
	 */
	public void setEcP(BigInteger ecP) {
		this.ecP = ecP;
	}

	/**
	 * @return the ecBase
	 */
	public ECPoint getEcBase() {
		return ecBase;
	}

	/**
	 * @param ecBase the ecBase to set
	 */
	public void setEcBase(ECPoint ecBase) {
		this.ecBase = ecBase;
	}

	/**
	 * @return the ecOrder
	 */
	public BigInteger getEcOrder() {
		return ecOrder;
	}

	/**
	 * @param ecOrder the ecOrder to set
	 */
	public void setEcOrder(BigInteger ecOrder) {
		this.ecOrder = ecOrder;
	}

	/**
	 * @return the ecCoFactor
	 */
	public int getEcCoFactor() {
		return ecCoFactor;
	}

	/**
	 * @param ecCoFactor the ecCoFactor to set
	 */
	public void setEcCoFactor(int ecCoFactor) {
		this.ecCoFactor = ecCoFactor;
	}

	/**
	 * @return the publicKey
	 */
	public byte[] getPublicKey() {
		return publicKey;
	}

	/**
	 * @param publicKey the publicKey to set
	 */
	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * @return the ecParamSpec
	 */
	public ECParameterSpec getEcParamSpec() {
		return ecParamSpec;
	}

	/**
	 * @param ecParamSpec the ecParamSpec to set
	 */
	public void setEcParamSpec(ECParameterSpec ecParamSpec) {
		this.ecParamSpec = ecParamSpec;
	}

	public String getKeyAlgorithm() {
		// Throws NullPointerException when caOID is null. Any OID string without "AES" yields
		// "DESede".
		if (caOID.contains("AES"))
			return "AES";
		else {
			return "DESede";
		}
	}

	/**
	 * Returns the position of the most preferred OID in caOID, where a lower rank wins, or -1 when
	 * none is known or the array is empty. Example: {"0.4.0.127.0.7.2.2.3.2.1",
	 * "0.4.0.127.0.7.2.2.3.2.3"} gives 1, because rank 2 beats rank 7.
	 */
	public static int getIndexOfBestProtocol(String[] caOID) {
		HashMap<String, Integer> preferedProtocolList = new HashMap<String, Integer>();
		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.4", 1);
		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.3", 2);
		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.2", 3);
		preferedProtocolList.put("0.4.0.127.0.7.2.2.3.2.1", 7);

		int currentValue = 99;
		int currentIndex = -1;
		Integer tmpInt;
		for (int i = 0; i < caOID.length; i++) {
			tmpInt = preferedProtocolList.get(caOID[i]);
			if (tmpInt != null)
				if (tmpInt.intValue() < currentValue) {
					currentIndex = i;
					currentValue = tmpInt.intValue();
				}
		}
		return currentIndex;
	}

	/**
	 * @return the keyID
	 */
	public int getKeyID() {
		return keyID;
	}

	/**
	 * @param keyID the keyID to set
	 */
	public void setKeyID(int keyID) {
		this.keyID = keyID;
	}
}
