/*
 * Reads big-endian values from one static 10240-byte buffer, so count must not exceed 10240. fill
 * blocks until count bytes of the stream are in the buffer and resets the position; readInt reads
 * there and advances 4; readShort reads any offset without moving.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads big-endian data through one buffer: fill reads the next bytes of a stream into it.
 */
public final class DataReader {

	private static byte[] buffer = new byte[10240];

	private static int position;

	public static final void fill(InputStream stream, int count) throws IOException {
		int read = 0;
		while (read < count) {
			int n = stream.read(buffer, read, count - read);
			// read returns -1 when the stream ends before count bytes have arrived.
			if (n < 0) {
				throw new IOException("unexpected end of data");
			}
			read += n;
		}
		position = 0;
	}

	public static final short readShort(int offset) {
		return (short) ((buffer[offset] & 0xFF) << 8 | buffer[offset + 1] & 0xFF);
	}

	public static final int readInt() {
		int value = (buffer[position] & 0xFF) << 24 | (buffer[position + 1] & 0xFF) << 16 | (buffer[position + 2] & 0xFF) << 8 | buffer[position + 3] & 0xFF;
		position += 4;
		return value;
	}
}
