package com.melsanor.vuelink.wsclient.backend;

import com.melsanor.vuelink.wsclient.context.DMSContextImp;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Growable byte buffer read as an InputStream and filled through write(); close() wakes threads
 * waiting on m_objLock instead of releasing data.
 */
public class MyByteArrayInputStream extends InputStream
{
	/**
	 * An array of bytes that was provided by the creator of the stream.
	 */
	public byte m_buf[] = null;

	/**
	 * The index of the next character to read from the input stream buffer.
	 */
	protected int m_pos = 0;
	/**
	 * The currently marked position in the stream. If no mark has been set,
	 * then the value of mark is the offset passed to the constructor (or 0 if
	 * the offset was not supplied).
	 * 
	 */
	protected int m_mark = 0;

	/**
	 * The index one greater than the last valid character in the input stream
	 * buffer.
	 */
	protected int m_count = 0;

	protected int m_Volume = 0; // current Volume of the inputstream
	public boolean m_fReady = false;
	/**
	 * Monitor that close() notifies after setting m_fReady, separate from the lock on this stream
	 * used by read and write.
	 */
	public Object m_objLock =new Object();
	private static final Logger m_logger = LogManager.getLogger(DMSContextImp.class);

	public MyByteArrayInputStream(final int nVolume)
	{
		super();
		m_fReady = true;
		SetVolume(nVolume);
		m_logger.debug("MyByteArrayInputStream" + " new");
	}
	/**
	 * Copies the data, so later changes to the caller's array do not show in the stream.
	 */
	public MyByteArrayInputStream(final byte[] data)
	{
		super();
		m_logger.debug("MyByteArrayInputStream" + " new");
		// SetVolume resets position, count and mark, so they are set again after the copy.
		SetVolume(data.length);
		System.arraycopy(data, 0, m_buf,0,data.length);
		m_pos = 0;
		m_count = data.length;
		m_mark = 0;
	}
	public MyByteArrayInputStream(final byte[] data, final int offset, final int length)
	{
		super();
		m_logger.debug("MyByteArrayInputStream" + " new");
		// Shares the caller's array without copying; m_Volume stays 0, so the next write or
		// SetVolume call allocates a new buffer.
		m_buf = data;
		m_pos = offset;
		// Clamped to the array end, e.g. offset 8, length 10 on a 12-byte array gives m_count 12.
		m_count = Math.min(offset + length, data.length);
		m_mark = offset;
	}

	// set position, if nNewPos >= m_count, return error
	public int SetPos(final int nNewPos)
	{
		// Only positions before m_count are accepted, so the stream can never be positioned at end
		// of data this way.
		if (nNewPos >= m_count)
			return -1;
		m_pos = nNewPos;
		return nNewPos;
	}

	// set current volume . if nVolume bigger than current valume , then
	// reallocate
	public int SetVolume(final int nVolume)
	{
		// Only grows; a smaller request keeps the current buffer. Growing drops the old contents
		// because nothing is copied over.
		if (nVolume > m_Volume)
		{
			m_buf = new byte[nVolume];
			m_logger.debug("MyByteArrayInputStream" + " new Volume = " + nVolume + " old volume= " + m_Volume);
			m_Volume = nVolume;
		}
		// Always clears position, count and mark, even when the buffer is kept, so any call
		// empties the stream.
		m_pos = 0; // reset buffer
		m_count = 0;
		m_mark = 0;
		return m_Volume;

	}

	// //////////////////////////////////////////////////
	// ////// InputStream function override
	// ///////////////////////////////////////////////
	/**
	 * Reads the next byte of data from this input stream. The value byte is
	 * returned as an <code>int</code> in the range <code>0</code> to
	 * <code>255</code>. If no byte is available because the end of the stream
	 * has been reached, the value <code>-1</code> is returned.
	 * <p>
	 * The <code>read</code> method cannot block.
	 * 
	 * 
	 * @return the next byte of data, or <code>-1</code> if the end of the
	 *         stream has been reached.
	 */
	@Override
	public synchronized int read()
	{
		// Masking with 0xff turns a signed byte such as -1 into 255, keeping -1 free to mean end
		// of stream.
		return (m_pos < m_count) ? (m_buf[m_pos++] & 0xff) : -1;
	}

	/**
	 * Reads up to <code>len</code> bytes of data into an array of bytes from
	 * this input stream. If <code>pos</code> equals <code>count</code>, then
	 * <code>-1</code> is returned to indicate end of file. Otherwise, the
	 * number <code>k</code> of bytes read is equal to the smaller of
	 * <code>len</code> and <code>count-pos</code>. If <code>k</code> is
	 * positive, then bytes <code>buf[pos]</code> through
	 * <code>buf[pos+k-1]</code> are copied into <code>b[off]</code> through
	 * <code>b[off+k-1]</code> in the manner performed by
	 * <code>System.arraycopy</code>. The value <code>k</code> is added into
	 * <code>pos</code> and <code>k</code> is returned.
	 * <p>
	 * This <code>read</code> method cannot block.
	 * 
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return the total number of bytes read into the buffer, or
	 *         <code>-1</code> if there is no more data because the end of the
	 *         stream has been reached.
	 */
	@Override
	public synchronized int read(final byte b[], final int off, int len)
	{
		if (b == null)
			throw new NullPointerException();
		else if ((off < 0) || (len < 0) || (len > (b.length - off)))
			throw new IndexOutOfBoundsException();

		if (m_pos >= m_count)
			return -1;

		final int avail = m_count - m_pos;
		if (len > avail)
		{
			len = avail;
		}
		// Reached only when len was 0 on input, since avail is positive here.
		if (len <= 0)
			return 0;
		System.arraycopy(m_buf, m_pos, b, off, len);
		m_pos += len;
		return len;
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at
	 * offset <code>off</code> to this byte array output stream.
	 * 
	 * @param b
	 *            the data.
	 * @param off
	 *            the start offset in the data.
	 * @param len
	 *            the number of bytes to write.
	 */
	public synchronized void write(final byte b[], final int off, final int len)
	{

		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len - b.length) > 0))
		{
			throw new IndexOutOfBoundsException();
		}
		// Position and count are saved first because SetVolume clears them.
		final  int nTmpPos = m_pos;
		final int nTmpCount = m_count;
		final byte[] oldBuf = m_buf;
		// Sizes the buffer to the write end or the data end, e.g. pos 4 and len 6 need 10 bytes;
		// a new buffer gets the existing data copied over.
		SetVolume(Math.max(m_pos + len, m_count));
		if (oldBuf != null && oldBuf != m_buf)
			System.arraycopy(oldBuf, 0, m_buf, 0, nTmpCount);
		System.arraycopy(b, off, m_buf, nTmpPos, len);
		// Count is the larger of the old count and the write end.
		m_count = Math.max(nTmpCount, nTmpPos + len);
		m_pos = nTmpPos + len;
	}
	/**
	 * Skips <code>n</code> bytes of input from this input stream. Fewer bytes
	 * might be skipped if the end of the input stream is reached. The actual
	 * number <code>k</code> of bytes to be skipped is equal to the smaller of
	 * <code>n</code> and <code>count-pos</code>. The value <code>k</code> is
	 * added into <code>pos</code> and <code>k</code> is returned.
	 * 
	 * 
	 * @param n
	 *            the number of bytes to be skipped.
	 * @return the actual number of bytes skipped.
	 */
	@Override
	public synchronized long skip(final long n)
	{
		long nMaxSkip = m_count - m_pos;
		if (n < nMaxSkip)
		{
			// Negative requests skip nothing; larger requests stop at the end of data.
			nMaxSkip = n < 0 ? 0 : n;
		}

		m_pos += nMaxSkip;
		return nMaxSkip;
	}

	/**
	 * Returns the number of remaining bytes that can be read (or skipped over)
	 * from this input stream.
	 * <p>
	 * The value returned is <code>count&nbsp;- pos</code>, which is the number
	 * of bytes remaining to be read from the input buffer.
	 * 
	 * 
	 * @return the number of remaining bytes that can be read (or skipped over)
	 *         from this input stream without blocking.
	 */
	@Override
	public synchronized int available()
	{
		return m_count - m_pos;
	}

	/**
	 * Tests if this <code>InputStream</code> supports mark/reset. Always
	 * returns <code>true</code>.
	 * 
	 * 
	 */
	@Override
	public boolean markSupported()
	{
		return true;
	}

	/**
	 * Set the current marked position in the stream to the current position.
	 * If no mark has been set, then the value of the mark is the offset passed
	 * to the constructor (or 0 if the offset was not supplied).
	 */
	@Override
	public void mark(final int readAheadLimit)
	{
		m_logger.debug("MyByteArrayInputStream" + " mark:" + readAheadLimit);
		// readAheadLimit is ignored; the mark stays valid until the next mark or SetVolume.
		m_mark = m_pos;
	}

	/**
	 * Resets the buffer to the marked position. The marked position is 0 unless
	 * another position was marked or an offset was specified in the constructor.
	 */
	@Override
	public synchronized void reset()
	{
		m_logger.debug("MyByteArrayInputStream" + " reset: pos=" + m_mark);
		m_pos = m_mark;
	}

	@Override
	public void close() throws IOException
	{
		m_logger.debug("MyByteArrayInputStream close:");
		synchronized(m_objLock)
		{
			// Sets the ready flag and wakes every waiter on m_objLock; the buffer and position are
			// left as they are.
			m_fReady = true;
			m_objLock.notifyAll();
		}
	}
}
