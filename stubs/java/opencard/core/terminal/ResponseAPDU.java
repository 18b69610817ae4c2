// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.terminal;

/**
 * A response APDU: the data, if any, followed by SW1 and SW2.
 */
public class ResponseAPDU {

	private final byte[] apdu;

	public ResponseAPDU(byte[] apdu) {
		this.apdu = apdu;
	}

	public int sw() {
		return ((sw1() & 0xFF) << 8) | (sw2() & 0xFF);
	}

	public byte sw1() {
		return apdu[apdu.length - 2];
	}

	public byte sw2() {
		return apdu[apdu.length - 1];
	}

	/**
	 * The bytes before the status word, or null when there are none.
	 */
	public byte[] data() {
		if (apdu.length <= 2)
			return null;
		byte[] data = new byte[apdu.length - 2];
		System.arraycopy(apdu, 0, data, 0, data.length);
		return data;
	}

	/**
	 * A copy of the whole response, status word included.
	 */
	public byte[] getBytes() {
		return apdu.clone();
	}

	/**
	 * The whole response itself, status word included.
	 */
	public byte[] getBuffer() {
		return apdu;
	}

	public int getLength() {
		return apdu.length;
	}
}
