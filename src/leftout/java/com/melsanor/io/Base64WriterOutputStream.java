/*
 * Encodes bytes written to it as Base64 characters sent to a Writer, optionally broken into lines
 * with Base642.CHAR_LINE_SEPARATOR. Bytes are handled in groups of three: a partial group waits in
 * pending, and each full group becomes four chars in charBuffer, which then go through
 * writeEncoded, where lineCount tracks the current line. A final group of one or two bytes is only
 * written by finish, which close also calls. The writer itself is closed only when closeWriter was
 * set.
 */
package com.melsanor.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class Base64WriterOutputStream extends OutputStream {
	public static final int DEFAULT_BUFFER_SIZE = 512;
	public static final int NO_LINE_LENGTH = -1;
	private final Writer writer;
	private final boolean closeWriter;
	private final int lineLength;
	/**
	 * Holds the bytes of an unfinished group; after every public write, pendingCount is between 0
	 * and 2.
	 */
	public final byte[] pending = new byte[3];
	public final char[] charBuffer;
	public int pendingCount = 0;
	/**
	 * Characters written on the current line; each separator resets it to 0.
	 */
	public int lineCount = 0;
	
	public Base64WriterOutputStream(Writer writer) {
		this(writer, NO_LINE_LENGTH, DEFAULT_BUFFER_SIZE, false);
	}
	
	public Base64WriterOutputStream(Writer writer, int lineLength) {
		this(writer, lineLength, DEFAULT_BUFFER_SIZE, false);
	}
	
	/**
	 * bufferSize must be at least 4 so that one encoded group fits in charBuffer. A lineLength of
	 * 0 or less turns off line breaking.
	 */
	public Base64WriterOutputStream(Writer writer, int lineLength,
			int bufferSize, boolean closeWriter) {
		this.writer = writer;
		this.lineLength = lineLength;
		charBuffer = new char[bufferSize];
		this.closeWriter = closeWriter;
		pendingCount = 0;
	}
	
	private final void writeLineSeparator() throws IOException {
		writer.write(Base642.CHAR_LINE_SEPARATOR);
		lineCount = 0;
	}
	
	private final void writeLines(int lineLength, char[] chars, int offset,
			int length) throws IOException {
		if (lineCount > lineLength) {
			writeLineSeparator();
		}
		
		int written = 0;
		while (written < length) {
			int until = lineLength - lineCount;
			int available = length - written;
			// Example: lineLength 76, lineCount 72, 8 chars: 4 are written, a separator ends the
			// line, then the other 4 start a new line with lineCount 4. When the room left equals
			// the chars left, the separator follows at once.
			if (until > available) {
				writer.write(chars, offset + written, available);
				written += available;
				lineCount += available;
			} else {
				writer.write(chars, offset + written, until);
				writeLineSeparator();
				written += until;
			}
		}
	}
	
	private final void writeEncoded(char[] chars, int offset, int length)
	throws IOException {
		final int lineLength = this.lineLength;
		if (lineLength > 0) {
			writeLines(lineLength, chars, offset, length);
		} else {
			writer.write(chars, offset, length);
			lineCount += length;
		}
	}
	
	private final void encodePending() throws IOException {
		if (pendingCount >= 3) {
			Base642.encode(pending, charBuffer, 0, 0);
			writeEncoded(charBuffer, 0, 4);
			pendingCount = 0;
		}
	}
	
	@Override
	public void write(int b) throws IOException {
		// Clears any full group first, so the slot about to be filled is below 3.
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
		// Feeds bytes one at a time until the pending group completes, which sets pendingCount to
		// 0, or the input runs out, so the bulk loop starts on a group boundary.
		while (pendingCount > 0 && read < length) {
			write(buf[offset + read]);
			read++;
		}
		
		int position = 0;
		
		while (read + 3 <= length) {
			// Writes out charBuffer before the next four chars would overflow it.
			if (position + 4 > charBuffer.length) {
				writeEncoded(charBuffer, 0, position);
				position = 0;
			}

			Base642.encode(buf, charBuffer, offset + read, position);

			read += 3;
			position+= 4;
		}
		
		if (position > 0) {
			writeEncoded(charBuffer, 0, position);
		}
		
		int left = length - read;
		if (left > 0) {
			System.arraycopy(buf, offset + read, pending, 0, left);
			pendingCount = left;
		}
	}
	
	@Override
	public void flush() throws IOException {
		// One or two pending bytes are kept as they are, so flush does not end the encoding; only
		// finish does.
		if (pendingCount >= 3) {
			finish();
		} else {
			writer.flush();
		}
	}
	
	public void finish() throws IOException {
		if (pendingCount > 0) {
			int last = pendingCount;
			int count = 0;
			
			for (int i = last; i < 3; i++) {
				pending[i] = 0;
			}
			
			Base642.encode(pending, charBuffer, 0, 0);
			
			// Chars for the final group: 1 byte gives (4+2)/3 = 2 and 2 bytes give (8+2)/3 = 3. No
			// padding characters follow.
			count = (last * 4 + 2) / 3;
			
			writeEncoded(charBuffer, 0, count);
			
			pendingCount = 0;
		}
		
		writer.flush();
	}
	
	@Override
	public void close() throws IOException {
		// The writer is still closed when closeWriter is set, even if finish fails.
		try {
			finish();
		} finally {
			if (closeWriter) {
				writer.close();
			}
		}
	}
	
}
