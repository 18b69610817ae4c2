/*
 * Constants for a card application: its identifier, label and path, a standard Java signature
 * algorithm name (RSA with SHA-256), and the integer references for certificates, private keys and
 * PINs. Some references share a value, so an int alone cannot always say which one is meant.
 */
package de.zaltevik.mw.egov.ifc;

public interface ConstantsMF {

	public static final String APP_AID = "F000000003";
	public static final String APP_LABEL = "MF Gibraltar";
	public static final String APP_PATH = ":3F00";

	public static final String ALG_SIGNATURE = "SHA256withRSA";

	// --------------------------------------------------Certificate References
	public static final int CERT_ELECTRONIC_SIGNATURE = 1; // ISO_CERT_SIGN_EF
	public static final int CERT_AUTHENTICATION = 2; // ISO_CERT_AUTH_EF
	public static final int CERT_ENCRYPTION = 3; // ISO_CERT_ENCR_EF

	/**
	 * The CA certificate references are the matching end-entity references plus ten: 1 becomes 11
	 * and 2 becomes 12.
	 */
	public static final int CERT_ELECTRONIC_SIGNATURE_CA = 11; // ISO_CERT_CA_SIGN_EF
	public static final int CERT_AUTHENTICATION_CA = 12; // ISO_CERT_CA_AUTH_EF

	public static final int CERT_AUTHENTICATION_IAS = 0x1e; // ISO_CERT_AUTH_EF

	public static final int DATA_BACKEYS = 0x14; // BACKEYS

	// --------------------------------------------------Private Key References
	public static final int PRK_ELECTRONIC_SIGNATURE = 1; // ISO_PRK_SIGN
	public static final int PRK_AUTHENTICATION = 2; // ISO_PRK_AUTH
	public static final int PRK_ENCRYPTION = 3; // ISO_PRK_ENCR

	public static final int PRK_AUTHENTICATION_IAS = 0x1e; // ISO_PRK_AUTH

	// -------------------------------------------------------------PIN Numbers
	public static final int PIN_SIGNATURE = 0x01;
	/**
	 * MRZ has the same value as PIN_SIGNATURE, 0x01, so a switch on these ints cannot tell them
	 * apart.
	 */
	public static final int MRZ = 0x01;
	public static final int CAN_PIN = 0x02;
	public static final int PIN_CARD = 0x03;
	public static final int PUK = 0x04;
	public static final int ADMIN_PIN = 0x08;

}
