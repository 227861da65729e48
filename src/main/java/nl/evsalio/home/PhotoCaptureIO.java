/*
 * Copies a stream into another, up to a byte limit, and fails on an empty stream, a stream that
 * stops making progress, oversized input or interruption of the thread.
 */
package nl.evsalio.home;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class PhotoCaptureIO {
	private PhotoCaptureIO() {}

	public static long copy(InputStream input, OutputStream output, long limit) throws IOException {
		// limit must be between 1 and RAW_MAX_BYTES.
		if (input == null || output == null || limit < 1 || limit > PhotoCapturePolicy.RAW_MAX_BYTES)
			throw new IOException("Capture stream unavailable");
		byte[] buffer = new byte[16 * 1024];
		long total = 0;
		int stalls = 0;
		while (!Thread.currentThread().isInterrupted()) {
			int read = input.read(buffer);
			if (read < 0) {
				if (total == 0) throw new IOException("Capture is empty");
				return total;
			}
			if (read == 0) {
				// Up to 8 zero-length reads in a row are tolerated and the ninth throws. Any
				// positive read resets the count.
				if (++stalls > 8) throw new IOException("Capture stream did not progress");
				continue;
			}
			stalls = 0;
			total += read;
			// The limit is checked before writing. With limit 20000, the second 16384-byte read
			// brings total to 32768 and throws without being written.
			if (total > limit) throw new IOException("Capture is too large");
			output.write(buffer, 0, read);
		}
		throw new IOException("Capture cancelled");
	}
}
