package jdbc.openedge.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * The characters of a Reader as the bytes of an encoding, so a CLOB can be copied like a BLOB.
 * Without an encoding the platform's is used, the one FileReader reads the Input files with.
 */
public class ReaderInputStream extends InputStream {
	private Reader reader;
	private CharsetEncoder encoder;
	private CharBuffer chars = CharBuffer.allocate(1024);
	private ByteBuffer bytes;
	private boolean finished = false;

	public ReaderInputStream(Reader reader) {
		this(reader, Charset.defaultCharset());
	}

	public ReaderInputStream(Reader reader, String encoding)
			throws UnsupportedEncodingException {
		this(reader, charset(encoding));
	}

	private ReaderInputStream(Reader reader, Charset charset) {
		this.reader = reader;
		encoder = charset.newEncoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		// Room for a whole buffer of characters, so one encode call never overflows
		bytes = ByteBuffer.allocate((int) Math.ceil(encoder.maxBytesPerChar()
				* chars.capacity()) + 16);
		// Starts empty (limit 0), so the first read calls fill.
		bytes.flip();
	}

	private static Charset charset(String encoding)
			throws UnsupportedEncodingException {
		try {
			return Charset.forName(encoding);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(encoding);
		}
	}

	/*
	 * Encodes the next characters; a high surrogate at the end of a read waits in chars for its
	 * pair.
	 */
	private void fill() throws IOException {
		bytes.clear();
		// An encode may give no bytes, as when the read gave only a high surrogate, or read
		// returned 0; keep reading until there are bytes or the end.
		while (bytes.position() == 0 && !finished) {
			int count = reader.read(chars.array(), chars.position(),
					chars.remaining());
			if (count > 0)
				chars.position(chars.position() + count);
			chars.flip();
			// endOfInput is true only once the reader is at its end, so a surrogate left then is
			// replaced instead of kept.
			encoder.encode(chars, bytes, count < 0);
			// Characters not yet encoded move to the front for the next read.
			chars.compact();
			if (count < 0) {
				// CharsetEncoder requires flush after the last encode with endOfInput true.
				encoder.flush(bytes);
				finished = true;
			}
		}
		bytes.flip();
	}

	@Override
	public int read() throws IOException {
		if (!bytes.hasRemaining())
			fill();
		// & 0xff maps bytes to 0 to 255, so only -1 signals the end.
		return bytes.hasRemaining() ? (bytes.get() & 0xff) : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// InputStream requires 0 for a zero length, even at the end.
		if (length == 0)
			return 0;
		if (!bytes.hasRemaining())
			fill();
		if (!bytes.hasRemaining())
			return -1;
		int count = Math.min(length, bytes.remaining());
		bytes.get(buffer, offset, count);
		return count;
	}
}
