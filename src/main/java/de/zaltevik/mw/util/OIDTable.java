package de.zaltevik.mw.util;

import de.zaltevik.mw.protocol.util.PaceUtil;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The PACE object identifiers this middleware runs, with their readable names, and the curves of
 * the standardized domain parameters.
 */
public class OIDTable {

	/**
	 * Only OIDs listed here count as PACE OIDs in GetAlgorithm. OIDTableTest pins the size at
	 * seven.
	 */
	private static final HashMap<String, String> OID_TABLE = new HashMap<String, String>();

	static {
		OID_TABLE.put("0.4.0.127.0.7.2.2.4.2.1", "id-PACE-ECDH-GM-3DES-CBC-CBC");
		OID_TABLE.put("0.4.0.127.0.7.2.2.4.2.2", "id-PACE-ECDH-GM-AES-CBC-CMAC-128");
		OID_TABLE.put("0.4.0.127.0.7.2.2.4.2.3", "id-PACE-ECDH-GM-AES-CBC-CMAC-192");
		OID_TABLE.put("0.4.0.127.0.7.2.2.4.2.4", "id-PACE-ECDH-GM-AES-CBC-CMAC-256");
		OID_TABLE.put("0.4.0.127.0.7.2.2.4.6.2", "id-PACE-ECDH-CAM-AES-CBC-CMAC-128");
		OID_TABLE.put("0.4.0.127.0.7.2.2.4.6.3", "id-PACE-ECDH-CAM-AES-CBC-CMAC-192");
		OID_TABLE.put("0.4.0.127.0.7.2.2.4.6.4", "id-PACE-ECDH-CAM-AES-CBC-CMAC-256");
	}

	/**
	 * Maps a dotted PACE OID to its readable name.
	 */
	public static HashMap<String, String> getOIDTableMap() {
		return OID_TABLE;
	}

	/**
	 * The DER content bytes of a dotted OID: the first two arcs as 40*X+Y, then each arc in base
	 * 128, the high bit set on all but its last byte.
	 */
	public static byte[] OID2Byte(String oid) {
		// The loop starts at the second arc, which is folded into one value with the first: "1.2"
		// gives 40*1+2 = 42 = 0x2A.
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			long arc = Long.parseLong(arcs[i]);
			if (i == 1) {
				arc += 40 * Long.parseLong(arcs[0]);
			}
			// Finds the highest 7-bit group that is not zero, so no leading 0x80 byte is written.
			// 840 = 6*128+72 gives 0x86 0x48.
			int shift = 0;
			while ((arc >> (shift + 7)) != 0) {
				shift += 7;
			}
			// Every group but the last has the high bit set to mark that more follow.
			for (; shift > 0; shift -= 7) {
				bos.write((int) ((arc >> shift) & 0x7F) | 0x80);
			}
			bos.write((int) (arc & 0x7F));
		}
		return bos.toByteArray();
	}

	/**
	 * Finds the PACE OIDs of this table in the text TLVUtil.getTLV prints of EF.CardAccess and
	 * returns the best of them, or null when there is none.
	 */
	public static String GetAlgorithm(String tlvCardAccess) {
		Vector<String> found = new Vector<String>();
		// Any dotted number in the printed text is a candidate. Numbers not in the table,
		// including other OIDs of the file, are dropped below.
		Matcher matcher = Pattern.compile("\\d+(\\.\\d+)+").matcher(tlvCardAccess);
		while (matcher.find()) {
			if (OID_TABLE.containsKey(matcher.group())) {
				found.add(matcher.group());
			}
		}
		// An empty array gives null, as PaceUtilTest shows.
		return PaceUtil.getBestPACEOID(found.toArray(new String[found.size()]));
	}

	/**
	 * The BouncyCastle name of the curve of a standardized domain parameter id (8 to 18), or null
	 * for another id.
	 */
	public static String GetECCurve(byte curveId) {
		switch (curveId) {
		case 8:
			return "secp192r1";
		case 9:
			return "brainpoolP192r1";
		case 10:
			return "secp224r1";
		case 11:
			return "brainpoolP224r1";
		case 12:
			return "secp256r1";
		case 13:
			return "brainpoolP256r1";
		case 14:
			return "brainpoolP320r1";
		case 15:
			return "secp384r1";
		case 16:
			return "brainpoolP384r1";
		case 17:
			return "brainpoolP512r1";
		case 18:
			return "secp521r1";
		default:
			return null;
		}
	}
}
