/*
 * Encodes bytes written to it as Base64 and passes the encoded bytes to the wrapped stream, with a
 * line separator every lineLength bytes when lineLength is positive. Full groups of three input
 * bytes become four output bytes through buffer. One or two leftover bytes wait in pending until
 * more input completes the group or finish writes a short final group. close calls finish and then
 * always closes the wrapped stream.
 */
package com.melsanor.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64EncodingOutputStream extends FilterOutputStream {
	public static final int DEFAULT_BUFFER_SIZE = 512;
	public static final int NO_LINE_LENGTH = -1;
	private final int lineLength;
	/**
	 * Bytes of an unfinished group; pendingCount stays between 0 and 2 after each public write.
	 */
	public final byte[] pending = new byte[3];
	public final byte[] buffer;
	public int pendingCount = 0;
	public int lineCount = 0;
	
	public Base64EncodingOutputStream(OutputStream output) {
		this(output, NO_LINE_LENGTH, DEFAULT_BUFFER_SIZE);
	}
	
	public Base64EncodingOutputStream(OutputStream output, int lineLength) {
		this(output, lineLength, DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * bufferSize must be at least 4 for one encoded group to fit. A lineLength of 0 or less means
	 * no line breaks.
	 */
	public Base64EncodingOutputStream(OutputStream output,
			int lineLength, int bufferSize) {
		super(output);
		this.lineLength = lineLength;
		buffer = new byte[bufferSize];
		pendingCount = 0;
	}
	
	private final void writeLineSeparator() throws IOException {
		out.write(Base64Codec.LINE_SEPARATOR_BYTES);
		lineCount = 0;
	}
	
	private final void writeLines(int lineLength, byte[] chars, int offset,
			int length) throws IOException {
		// A line already longer than the limit is ended before more bytes are written.
		if (lineCount > lineLength) {
			writeLineSeparator();
		}
		
		int written = 0;
		while (written < length) {
			int until = lineLength - lineCount;
			int available = length - written;
			// If the remaining bytes fit before the limit, they extend the line. Otherwise the
			// line is filled to exactly lineLength and a separator follows.
			if (until > available) {
				out.write(chars, offset + written, available);
				written += available;
				lineCount += available;
			} else {
				out.write(chars, offset + written, until);
				writeLineSeparator();
				written += until;
			}
		}
	}
	
	private final void writeEncoded(byte[] bytes, int offset, int length)
	throws IOException {
		final int lineLength = this.lineLength;
		if (lineLength > 0) {
			writeLines(lineLength, bytes, offset, length);
		} else {
			out.write(bytes, offset, length);
			lineCount += length;
		}
	}
	
	private final void encodePending() throws IOException {
		if (pendingCount >= 3) {
			Base64Codec.encode3to4(pending, buffer, 0, 0);
			writeEncoded(buffer, 0, 4);
			pendingCount = 0;
		}
	}
	
	@Override
	public void write(int b) throws IOException {
		// Emits any full group first so that pending[pendingCount] is in range.
		encodePending();
		pending[pendingCount] = (byte) b;
		pendingCount++;
		encodePending();
	}
	
	@Override
	public void write(byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}
	
	@Override
	public void write(byte[] buf, int offset, int length)
	throws IOException {
		if (length <= 0) {
			return;
		}
		
		int read= 0;
		// Completes the pending group byte by byte, so the following loop encodes whole triples
		// straight from buf.
		while (pendingCount > 0 && read < length) {
			write(buf[offset + read]);
			read++;
		}
		
		int position = 0;
		
		while (read + 3 <= length) {
			// With the default 512, 128 groups (384 input bytes) fill the buffer before it is
			// written out.
			if (position + 4 > buffer.length) {
				writeEncoded(buffer, 0, position);
				position = 0;
			}
			
			Base64Codec.encode3to4(buf, buffer, offset + read, position);
			
			read += 3;
			position+= 4;
		}
		
		if (position > 0) {
			writeEncoded(buffer, 0, position);
		}
		
		int left = length - read;
		if (left > 0) {
			System.arraycopy(buf, offset + read, pending, 0, left);
			pendingCount = left;
		}
	}
	
	@Override
	public void flush() throws IOException {
		// A partial group of one or two bytes stays pending, so flush does not close off the
		// encoding.
		if (pendingCount >= 3) {
			finish();
		} else {
			out.flush();
		}
	}
	
	public void finish() throws IOException {
		if (pendingCount > 0) {
			int last = pendingCount;
			int count = 0;
			
			for (int i = last; i < 3; i++) {
				pending[i] = 0;
			}
			
			Base64Codec.encode3to4(pending, buffer, 0, 0);
			
			// Output length of the final group: 1 byte gives 2 bytes, 2 bytes give 3, and no
			// padding is added.
			count = (last * 4 + 2) / 3;
			
			writeEncoded(buffer, 0, count);
			
			pendingCount = 0;
		}
		
		out.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			finish();
		} catch (IOException ex) {
			// ignored, the stream is closing anyway
		}
		
		// Reached whether or not finish succeeded.
		out.close();
	}
	
}
