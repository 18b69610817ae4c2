/*
 * Holds the shared identifiers for the SSCD card application: its AID, label and path, two-byte
 * file identifiers, the signature algorithm name, and numeric references for certificates, private
 * keys, PINs, unblocking methods and access roles. The interface declares no methods, so callers
 * read these fields by name or by implementing it.
 */
package de.zaltevik.mw.sscd.ifc;

import org.bouncycastle.util.encoders.Hex;

public interface ConstantsSscd {
	public static final String APP_AID = "F000000003";
	public static final String APP_LABEL = "MF Montenegro";
	public static final String APP_PATH = ":3F00";

	/**
	 * Hex.decode turns each pair of hex digits into one byte, so these file identifiers are
	 * two-byte arrays that can be placed into a command directly.
	 */
	public static final byte[] DS_DF = Hex.decode("DF01"); // folder
	public static final byte[] EF_TOKENINFO = Hex.decode("5032");

	// signature algorithm
	public static final String ALG_SIGNATURE = "SHA256withRSA";

	// certificate ids
	public static final int CERT_ELECTRONIC_SIGNATURE = 0x01;
	public static final int CERT_AUTHENTICATION = 0x02;
	public static final int CERT_ENCRYPTION = 0x03;

	public static final int CERT_ELECTRONIC_SIGNATURE_CA = 0x0B;
	public static final int CERT_AUTHENTICATION_CA = 0x0C;

	public static final int CERT_AUTHENTICATION_IAS = 0x1E;

	public static final int DATA_BACKEYS = 0x14;

    // key identifiers
    public static final int PRK_ELECTRONIC_SIGNATURE = 0x01;
    public static final int PRK_AUTHENTICATION = 0x02;
    public static final int PRK_ENCRYPTION = 0x03;

    public static final int PRK_AUTHENTICATION_IAS = 0x1E;
    
	// pins
	public static final int PIN_SIGNATURE = 0x01;
	
	// unblocking
	public static final int MRZ = 0x01;
	public static final int CAN_PIN = 0x02;

	// access roles
	public static final byte PIN_RAD = (byte) 0x82;
	public static final byte PUK_USER = (byte) 0x82;
	/**
	 * The role codes above 0x7F become negative Java bytes through the cast, so 0x81 is -127;
	 * compare them as bytes, not against the int constants.
	 */
	public static final byte PIN_USER = (byte) 0x81;
	public static final int PUK = 0x04;

	public static final byte PIN_ADMIN = (byte) 0x83;
	public static final int ADMIN_PIN = 0x08;
}
