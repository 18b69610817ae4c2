/*
 * Mutable state of one PACE run. It holds two pairs of public keys, the protocol OID and its
 * derived forms, compressed keys, the session keys kEnc and kMac, and flags for the CAM variant.
 * setOID is the only method that fills in readableOID, OIDBytes and the three algorithm names from
 * one OID. Their getters therefore return null until it runs, and the individual setters called
 * after it replace the derived values.
 */
package de.zaltevik.mw.protocol.container;

import de.zaltevik.mw.util.OIDTable;

import java.security.PublicKey;

import javax.crypto.SecretKey;

public class PACEInfo {

	private PublicKey firstPKICC = null;
	private PublicKey secondPKICC = null;

	private PublicKey firstPKID = null;
	private PublicKey secondPKID = null;

	private String cipherAlgorithm = null;
	private String macAlgorithm = null;
	private String dhAlgorithm = null;

	private String OID = null;
	private String readableOID = null;

	private byte[] OIDBytes = null;

	private byte[] compressedSecondPKICC = null;
	private byte[] compressedSecondPKTerm = null;

	private SecretKey kEnc = null;
	private SecretKey kMac = null;

	private boolean isPaceCAM = false;
	/**
	 * A boxed Boolean, so null means the result has not been recorded yet, which is not the same
	 * as false. The setter takes a primitive, so once set the field can never go back to null.
	 */
	private Boolean isPaceCAMAuthenticated = null;

	public PublicKey getFirstPKICC() {
		return firstPKICC;
	}

	public void setFirstPKICC(PublicKey firstPKICC) {
		this.firstPKICC = firstPKICC;
	}

	public PublicKey getSecondPKICC() {
		return secondPKICC;
	}

	public void setSecondPKICC(PublicKey secondPKICC) {
		this.secondPKICC = secondPKICC;
	}

	public PublicKey getFirstPKID() {
		return firstPKID;
	}

	public void setFirstPKID(PublicKey firstPKID) {
		this.firstPKID = firstPKID;
	}

	public PublicKey getSecondPKID() {
		return secondPKID;
	}

	public void setSecondPKID(PublicKey secondPKID) {
		this.secondPKID = secondPKID;
	}

	public String getCipherAlgorithm() {
		return cipherAlgorithm;
	}

	public void setCipherAlgorithm(String cipherAlgorithm) {
		this.cipherAlgorithm = cipherAlgorithm;
	}

	public String getMacAlgorithm() {
		return macAlgorithm;
	}

	public void setMacAlgorithm(String macAlgorithm) {
		this.macAlgorithm = macAlgorithm;
	}

	public String getDhAlgorithm() {
		return dhAlgorithm;
	}

	public void setDhAlgorithm(String dhAlgorithm) {
		this.dhAlgorithm = dhAlgorithm;
	}

	public String getOID() {
		return OID;
	}

	public void setOID(String oID) {
		OID = oID;
		// If the OID is not in the table, readableOID becomes null, and the contains call below
		// throws a NullPointerException before any algorithm name is set.
		readableOID = OIDTable.getOIDTableMap().get(OID);
		OIDBytes = OIDTable.OID2Byte(OID);
		// The choice is by substring. A readable name containing "3DES" gives DESede/CBC/NoPadding
		// and a DESede MAC. A name containing "ECDH" but not "3DES" gives AES/ECB/NoPadding, an
		// AES MAC and ECDH.
		this.cipherAlgorithm = readableOID.contains("3DES") ? "DESede/CBC/NoPadding" : "AES/ECB/NoPadding";
		this.macAlgorithm = readableOID.contains("3DES") ? "DESede" : "AES";
		this.dhAlgorithm = readableOID.contains("ECDH") ? "ECDH" : "DH";
	}

	public byte[] getOIDBytes() {
		return OIDBytes;
	}

	/**
	 * Unlike setOID, this setter and setReadableOID leave the algorithm names and the other
	 * derived fields as they are.
	 */
	public void setOIDBytes(byte[] oIDBytes) {
		OIDBytes = oIDBytes;
	}

	public String getReadableOID() {
		return readableOID;
	}

	public void setReadableOID(String readableOID) {
		this.readableOID = readableOID;
	}

	public SecretKey getkEnc() {
		return kEnc;
	}

	public void setkEnc(SecretKey kEnc) {
		this.kEnc = kEnc;
	}

	public SecretKey getkMac() {
		return kMac;
	}

	public void setkMac(SecretKey kMac) {
		this.kMac = kMac;
	}

	public byte[] getCompressedSecondPKICC() {
		return compressedSecondPKICC;
	}

	public void setCompressedSecondPKICC(byte[] compressedSecondPKICC) {
		this.compressedSecondPKICC = compressedSecondPKICC;
	}

	public byte[] getCompressedSecondPKTerm() {
		return compressedSecondPKTerm;
	}

	public void setCompressedSecondPKTerm(byte[] compressedSecondPKTerm) {
		this.compressedSecondPKTerm = compressedSecondPKTerm;
	}

	public boolean isPaceCAM() {
		return isPaceCAM;
	}

	public void setPaceCAM(boolean isPaceCAM) {
		this.isPaceCAM = isPaceCAM;
	}

	public Boolean isPaceCAMAuthenticated() {
		return isPaceCAMAuthenticated;
	}

	public void setPaceCAMAuthenticated(boolean isPaceCAMAuthenticated) {
		this.isPaceCAMAuthenticated = isPaceCAMAuthenticated;
	}
}
