// Stand-in for the OpenCard Framework, which no registry serves: only the members this project calls.
package opencard.core.terminal;

/**
 * A command APDU built byte by byte into a buffer of fixed size.
 */
public class CommandAPDU {

	protected byte[] apdu_buffer;
	protected int apdu_length;

	public CommandAPDU(int size) {
		apdu_buffer = new byte[size];
		apdu_length = 0;
	}

	public CommandAPDU(byte[] apdu) {
		apdu_buffer = apdu.clone();
		apdu_length = apdu.length;
	}

	public void append(byte b) throws IndexOutOfBoundsException {
		if (apdu_length >= apdu_buffer.length)
			throw new IndexOutOfBoundsException("APDU buffer full");
		apdu_buffer[apdu_length++] = b;
	}

	public void append(byte[] bytes) throws IndexOutOfBoundsException {
		if (apdu_length + bytes.length > apdu_buffer.length)
			throw new IndexOutOfBoundsException("APDU buffer full");
		System.arraycopy(bytes, 0, apdu_buffer, apdu_length, bytes.length);
		apdu_length += bytes.length;
	}

	/**
	 * A copy of the bytes appended so far.
	 */
	public byte[] getBytes() {
		byte[] bytes = new byte[apdu_length];
		System.arraycopy(apdu_buffer, 0, bytes, 0, apdu_length);
		return bytes;
	}

	public int getLength() {
		return apdu_length;
	}

	public void setLength(int length) {
		apdu_length = length;
	}
}
