/**
 * Reads the bytes of a map file in order, from position 0.
 */
final class Buffer {

	private byte[] buffer;
	private int position;

	public Buffer(byte data[], byte check) {
		buffer = data;
		position = 0;
	}

	public final int readUnsignedByte() {
		return buffer[position++] & 0xff;
	}

	public final byte readByte() {
		return buffer[position++];
	}

	/**
	 * A first byte below 128 is the value, 0..127. Otherwise the two bytes, big-endian, less
	 * 32768, give 0..32767.
	 */
	public final int readSmart() {
		// Peeks without advancing, so a one-byte value is read again by readUnsignedByte.
		int peek = buffer[position] & 0xff;
		if (peek < 128) {
			return readUnsignedByte();
		}
		return (readUnsignedByte() << 8) + readUnsignedByte() - 32768;
	}
}
