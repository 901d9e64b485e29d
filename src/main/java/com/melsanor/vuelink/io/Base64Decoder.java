package com.melsanor.vuelink.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
	This filter class performs Bas64 decoding with no fixed line lengths
	in the input.
	<p>
	Construct this filter object with a reader of Base64 encoded data as a source
	and use <code>read</code> methods on this object to get the decoded form.
*/
public class Base64Decoder extends InputStream {

	public final static int DEFAULT_BUFFER_SIZE = 512;
	private final char[] m_inBuffer;
	private int m_inPos = 0;
	private int m_inEnd = 0;
	private int m_combined = 0;
	private int m_cycle = 0;
	private final Reader in;
	/**
	 * Only the first half (three bytes) holds decoded data; m_outPos at length/2 means the buffer
	 * is empty.
	 */
	private byte[] m_outBuffer = new byte[6];
	private int m_outPos = m_outBuffer.length / 2;

	/**
		Constructs the Base64Decoder filter with the given reader. This
		constructor will use the default buffer size.
		<p>
		@param reader the reader of the base64 encoded data.
	*/
	public Base64Decoder(Reader reader) {
		this(reader, DEFAULT_BUFFER_SIZE);
	}

	/**
		Constructs the Base64Decoder filter with the given reader. This
		constructor will set the buffer size to be the size given as second
		parameter.
		<p>
		@param r the reader of the base64 encoded data
		@param bufferSize of the internal/source buffer.
	*/
	public Base64Decoder(Reader r, int bufferSize) {
		in = r;
		m_inBuffer = new char[bufferSize];
		// setup initial state
		m_combined = 0;
		m_cycle = 0;
		m_outPos = m_outBuffer.length / 2;
		m_inEnd = 0;
		m_inPos = 0;
	}

	/**
		Reads a single decoded byte from the stream. If there are no more input
		<code>-1</code> will be returned.
		<p>
		@return the byte read or and -1 if no more input is available
		@throws IOException on problems
	*/
	public int read() throws IOException {
		fillOutputBuffer();

		if (m_outPos >= m_outBuffer.length / 2) {
			if (m_cycle == 0) {
				return -1; // no more
			}

			// Writes the partial tail right-aligned at the end of the three-byte area, so m_outPos
			// ends exactly at the empty mark. Two leftover chars give 1 byte (start 2) and three
			// give 2 bytes (start 1).
			int outStart = (m_outBuffer.length / 2) - ((m_cycle * 3) / 4);
			// Shifts the missing 6-bit groups in as zeros so decodeStep sees a full 24-bit group.
			m_combined <<= (6 * (4 - m_cycle));
			Base64Core.decodeStep(m_combined, m_outBuffer, outStart);
			m_cycle = 0;
			m_outPos = outStart;
		}

		int b = m_outBuffer[m_outPos] & 0xff;
		m_outPos++;

		return b;
	}

	/**
		Fills up the input buffer with bytes from in. Physically
		calls read method from the source.
		<p>
		@throws IOException on problem in reading data.
	*/
	private final void fillInputBuffer()
			throws IOException {

		// A negative m_inEnd marks end of input or a closed stream, and the reader is not read
		// again.
		if (m_inEnd >= 0) {
			if (m_inPos >= m_inEnd) {
				// fill taken part of char from in into buffer and adjust buffer
				// values
				m_inPos = 0;
				m_inEnd = in.read(m_inBuffer);
			}
		}
	}

	/**
		Fills the output buffer with the decoded data.
		<p>
		@throws IOException if problems with reading data
	*/
	private final void fillOutputBuffer()
			throws IOException {

		while (m_outPos >= m_outBuffer.length / 2) {
			// take char from in into buffer and adjust buffer values
			fillInputBuffer();
			int tmpInPos = m_inPos;
			int c = 0;

			// decode until three bytes are available
			for (; c < m_outBuffer.length / 2 && tmpInPos < m_inEnd;
					tmpInPos++) {

				c += updateBuffer(m_inBuffer[tmpInPos], m_outBuffer, c);
			}

			m_inPos = tmpInPos;

			// if no full block was decoded and no more content is available
			// end of stream is reached
			if (c == m_outBuffer.length / 2) {
				m_outPos = 0;
			} else if (m_inEnd < 0) {
				break; // finish
			}
		}
	}

	/**
		Updates the buffer with bytes based on a single encoded char.
		<p>c is not decoded in its full, but is still in Base64
		encoding. The return value is the amount of <code>byte</code>s
		placed in <code>buffer2</code> array.
		<p>
		<small>the single char could be ignored, which is
		transparent to all outside the method</small>
		<p>
		@param c the value to be correctly updated in the array.
		@param buffer2 to be holding the current started/unfinished bytes.
		@param offset is the position into <code>buffer2</code> to write to.
		@return the amount of <code>byte</code>s that could be placed in
					<code>buffer2</code>, will typically be 0 or 3.
	*/
	private final int updateBuffer(char c, byte[] buffer2, int offset)
			throws IOException {

		int res = 0;
		// Chars above 255 are folded to their low byte before lookup.
		int c2vCurrent = Base64Core.CHAR_TO_VALUE[c & 0xff];

		switch (c2vCurrent) {
			case Base64Core.IGNORE: // do nothing with ignored characters.
			case Base64Core.PAD: // just skip pads as done above
				break;
			default:
				m_combined <<= 6; // add 6 digits to the right
				m_combined |= c2vCurrent; // adding it into four etet
				m_cycle++; // telling we have managed 6 digits

				// we can transform input to output.
				if (m_cycle > 3) {
					Base64Core.decodeStep(m_combined, buffer2, offset);
					m_cycle = 0; // reset cycle count.
					m_combined = 0;
					res = 3;
				}

				break;
		}

		return res;
	}

	/**
		Not supported, does nothing.
	*/
	public synchronized void mark(int readLimit) {
		// not needed/supported
	}

	/**
		Not supported, throws IOException.
		<p>
		@throws IOException
	*/
	public synchronized void reset() throws IOException {
		throw new IOException("reset/mark is not supported");
	}

	/**
		Not supported, returns false;
		<p>
		@return false
	*/
	public boolean markSupported() {
		return false;
	}

	/**
		See the general contract of the <code>read</code>
		method of <code>InputStream</code>.
		<p>
		@param b destination byte array.
		@return the number of bytes read or -1 if end of stream.
		@exception IOException if an I/O error occurs.
	*/
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
		See the general contract of the <code>read</code>
		method of <code>InputStream</code>.
		@param b destination byte array.
		@param off offset at which to start storing bytes.
		@param len maximum number of bytes to read.
		@return the number of bytes read, or -1 if the end of
				the stream has been reached.
		@exception IOException if an I/O error occurs.
	*/
	public int read(byte[] b, int off, int len) throws IOException {
		// first use the decoded buffer
		int outPos = 0, decoded = 0;

		// Bytes already decoded into m_outBuffer must go out first to keep the order of the
		// output.
		while (outPos < len && m_outPos < m_outBuffer.length / 2) {
			b[off + outPos] = m_outBuffer[m_outPos];
			m_outPos++;
			outPos++;
		}

		char[] buff = m_inBuffer;
		int inPos = 0;

		// copy/convert needs to be done in blocks...
		while ((outPos + 3 <= len) && (m_inEnd >= 0)) {
			// look for content in buffer and convert it
			if (m_inPos >= m_inEnd) {
				fillInputBuffer();
			}

			// safe into local
			inPos = m_inPos;

			// select what is valid content and to add it at position outPos
			for (; (inPos < m_inEnd) && (outPos + 3 <= len);
					inPos++) {

				decoded = updateBuffer(buff[inPos], b, off + outPos);
				outPos += decoded;
			}

			// safe back into place
			m_inPos = inPos;
		}

		// last use regular "block" method
		while (outPos < len) {
			int nbr = read();

			if (nbr >= 0) {
				b[off + outPos++] = (byte) nbr;
			} else {
				// Returns -1 only when nothing was copied by this call, as InputStream requires.
				return (outPos == 0) ? -1 : outPos;
			}
		}

		// using the full len
		return outPos;
	}

	/**
		Skips over n decoded bytes.
		@param n the number of bytes to be skipped.
		@return the number of bytes actually skipped.
		@exception IOException Problems with read cycle.
	*/
	public long skip(long n) throws IOException {
		long s = 0;

		for (; s < n;) {
			int nbr = read();

			if (nbr < 0) { // EOF encountered
				break;
			}

			s++;
		}

		return s;
	}

	/**
		@return number of bytes available without needing to read from
				the underlaying stream, i.e. it will include amount of bytes
				needed to be padded to fill a byte.
		@exception IOException if problems reading from the source
	*/
	public int available() throws IOException {
		// Input chars are counted as if each gives one byte, so the value can exceed the bytes
		// actually decodable.
		return (m_inEnd < 0 ? 0 : (m_inEnd - m_inPos)) + (m_outBuffer.length / 2) - m_outPos;
	}

	/**
		Closes the underlying reader and resets the decoding state.
		<p>
		@exception IOException Problems occured during close of the <i>in</i> object.
	*/
	public void close() throws IOException {
		// reset buffers and positions
		in.close();
		m_outPos = m_outBuffer.length / 2;
		m_cycle = 0;
		// Setting -1 stops further reads from touching the closed reader.
		m_inEnd = -1;
	}
} // end of class Base64Decoder
