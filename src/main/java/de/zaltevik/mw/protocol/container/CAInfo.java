/*
 * Mutable holder for chip authentication values: the chip's and the terminal's ephemeral public
 * keys, the shared secret and the domain parameters. Every field starts as null, and the setters
 * check nothing. The arrays are stored and returned by reference, so a caller that changes one
 * changes the held value.
 */
package de.zaltevik.mw.protocol.container;

public class CAInfo {

	private byte[] ephPubPicc = null;
	private byte[] ephPubTerm;
	private byte[] sharedSecret = null;

	private ChipAuthenticationDomainParameter caDomainParameter = null;

	public byte[] getEphPubPicc() {
		return this.ephPubPicc;
	}

	public void setEphPubPicc(byte[] ephPubPicc) {
		this.ephPubPicc = ephPubPicc;
	}

	public byte[] getSharedSecret() {
		return this.sharedSecret;
	}

	public void setSharedSecret(byte[] sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	public ChipAuthenticationDomainParameter getCaDomainParameter() {
		return this.caDomainParameter;
	}

	public void setCaDomainParameter(ChipAuthenticationDomainParameter caDomainParameter) {
		this.caDomainParameter = caDomainParameter;
	}

	public byte[] getEphPubTerm() {
		return this.ephPubTerm;
	}

	public void setEphPubTerm(byte[] ephPubTerm) {
		this.ephPubTerm = ephPubTerm;
	}
}
