// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.util;

public class HexString {

	/**
	 * Reads pairs of hex digits; blanks between them are skipped.
	 */
	public static byte[] parseHexString(String hex) {
		String digits = hex.replaceAll("\\s", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Upper-case hex digits, two a byte, without separators.
	 */
	public static String hexify(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
