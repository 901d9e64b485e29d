package com.melsanor.jvueserver;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ChannelResponse;
import com.melsanor.jvueserver.util.BufferPoolOutputStream;
import com.melsanor.jvueserver.util.ByteBufferPool;
import com.melsanor.jvueserver.util.JVueSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A socket implementation of the ServerProxy. Receives client calls via socket
 * and passes them on for execution. Accomplished by using non-blocking IO
 * (NIO). Responses are written back by a separate worker (ClientWorker)
 */
public class SocketServerProxy extends ServerProxy implements Runnable {
	/**
	 * Reads from the buffer's current position up to its limit, so the buffer must already be
	 * flipped and positioned past the size header.
	 */
	private class ByteBufferInputStream extends InputStream {
		private ByteBuffer buffer = null;

		public ByteBufferInputStream(ByteBuffer buffer) {
			this.buffer = buffer;
		}

		public synchronized int read() throws IOException {
			if (!buffer.hasRemaining())
				return -1;
			return buffer.get() & 0xFF;
		}

		/**
		 * Never returns a short count: if fewer than len bytes remain it throws, so a truncated
		 * request fails to deserialize instead of blocking or looping.
		 */
		public synchronized int read(byte[] b, int off, int len)
				throws IOException {
			if (buffer.remaining() < len) {
				throw new IOException("Tried to read " + len + " bytes, "
						+ buffer.remaining() + " available in buffer");
			}
			buffer.get(b, off, len);
			return len;
		}
	}

	/**
	 * Single thread that writes every response. It collects finished entries under the
	 * responseQueue lock but writes them after releasing it, so a slow client write never blocks
	 * handleRead or onChannelResponse.
	 */
	private class ClientWorker extends Thread implements Runnable {
		public void run() {
			try {
				List readyEntries = new ArrayList();
				while (true) {
					readyEntries.clear();
					synchronized (responseQueue) {
						try {
							// The flag, not the wait alone, decides whether to sleep: a notify
							// sent while this thread was busy writing leaves the flag set, so that
							// work is not lost. An interrupt only clears the interrupt status and
							// the loop goes on.
							if (!hasReadyResponses)
								responseQueue.wait();
						} catch (InterruptedException e) {
							interrupted();
						}

						for (Iterator it = responseQueue.iterator(); it
								.hasNext();) {
							QueueEntry entry = (QueueEntry) it.next();

							if (entry.isDone()) {
								readyEntries.add(entry);
								it.remove();
							}
						}

						// Entries that are not done stay queued and are rescanned only after a
						// later notify sets the flag again.
						hasReadyResponses = false;
					}

					for (Iterator it = readyEntries.iterator(); it.hasNext();) {
						QueueEntry entry = (QueueEntry) it.next();
						processRequest(entry.getKey(), entry.getResponses());
					}
				}
			} catch (Throwable t) {
				// Any throwable ends this thread for good, and no client on this port receives a
				// response after that.
				getLogger()
						.error(
								"Stopped responding to client requests on port "
										+ serverSocket.getLocalPort(), t);
			}
		}

		/**
		 * On a write failure the channel is closed and read interest is never restored. On
		 * success, interest is handed back to the selector thread instead of being changed here.
		 */
		private void processRequest(SelectionKey key, ChannelResponse[] result) {
			try {
				writeResponse((SocketChannel) key.channel(), result);

				// let NIO put this channel back into read mode
				setReadInterest(key);
			} catch (IOException e) {
				String excStr = e.getMessage();
				// These message prefixes count as ordinary client disconnects and are logged only
				// at debug level.
				if (excStr != null
						&& (excStr
								.startsWith("An existing connection was forcibly closed") || excStr
								.startsWith("Channel closed when reading object"))) {
					getLogger().debug("Closing channel " + key.channel());
				} else {
					getLogger().error("Closing channel " + key.channel(), e);
				}

				try {
					key.channel().close();
				} catch (IOException closeException) {
					getLogger().error("Error closing channel", closeException);
				}
			}
		}

		/**
		 * The whole response is serialized into pooled buffers before anything is sent. The inner
		 * loop repeats because a non-blocking write may send only part of a buffer, or nothing,
		 * while the socket send buffer is full.
		 */
		private void writeResponse(SocketChannel channel, Object response)
				throws IOException {
			// write our returned object to the client socket
			BufferPoolOutputStream bufferStream = new BufferPoolOutputStream(
					bufferPool, true);
			ObjectOutputStream objectStream = null;
			try {
				objectStream = new ObjectOutputStream(bufferStream);
				objectStream.writeObject(response);
				objectStream.flush();

				ByteBuffer[] buffers = bufferStream.getFilledBuffers();
				for (int i = 0; i < buffers.length; i++) {
					while (buffers[i].hasRemaining()) {
						channel.write(buffers[i]);
					}
				}
			} finally {
				bufferStream.close();
				if (objectStream != null) {
					objectStream.close();
				}
			}
		}

		/**
		 * Interest ops are changed only on the selector thread. The wakeup makes select return
		 * now, so checkReadInterestQueue runs without waiting up to timerDelay.
		 */
		private void setReadInterest(SelectionKey key) {
			synchronized (readInterestQueue) {
				readInterestQueue.add(key);
			}

			// wakeup the selecting thread, presumably blocked on a select call
			key.selector().wakeup();
		}
	}

	/**
	 * Attached lazily on the first read event. Keys without one, such as the server key, are never
	 * timed out.
	 */
	private class SelectionKeyAttachment {
		// time the channel was last accessed
		private long accessTime;

		// an attached "user object", used to keep a partially read request
		// buffer between read events
		private Object userObject;

		SelectionKeyAttachment() {
			touch();
		}

		// update the access time
		void touch() {
			accessTime = System.currentTimeMillis();
		}

		long getAccessTime() {
			return accessTime;
		}

		void setUserObject(Object obj) {
			userObject = obj;
		}

		Object getUserObject() {
			return userObject;
		}
	}

	/**
	 * requests and responses are parallel arrays: responses[i] belongs to requests[i].
	 */
	private static class QueueEntry {
		private SelectionKey key;

		private ChannelRequest[] requests;

		private ChannelResponse[] responses;

		public QueueEntry(SelectionKey key, ChannelRequest[] requests,
				ChannelResponse[] responses) {
			this.key = key;
			this.requests = requests;
			this.responses = responses;
		}

		public SelectionKey getKey() {
			return key;
		}

		public ChannelRequest[] getRequests() {
			return requests;
		}

		public ChannelResponse[] getResponses() {
			return responses;
		}

		/**
		 * Done when every synchronous request other than channelGetResponse has its result set.
		 * Asynchronous requests never hold a response back.
		 */
		public boolean isDone() {
			ChannelRequest[] reqs = getRequests();
			ChannelResponse[] resps = getResponses();

			for (int i = 0; i < reqs.length; i++) {
				if ("channelGetResponse".equals(reqs[i].getMethod()))
					continue;

				if (reqs[i].isSynchronous() && !resps[i].isResultSet())
					return false;
			}

			return true;
		}

		/**
		 * An unset response on the same channel whose result holds the request ID is a placeholder
		 * waiting for a pushed result. Only the first matching slot is replaced.
		 */
		public boolean checkResult(Long requestID, ChannelResponse pushedResp) {
			ChannelResponse[] reps = getResponses();

			for (int i = 0; i < reps.length; i++) {
				ChannelResponse resp = reps[i];

				if (resp.isResultSet())
					continue;

				if (resp.getChannelID() != pushedResp.getChannelID())
					continue;

				// match!
				if (requestID.equals(resp.getResult())) {
					responses[i] = pushedResp;
					return true;
				}
			}

			return false;
		}
	}

	// capacity of each pooled buffer
	private static final int bufferSize = 4 * 34 * 1024;

	// size of the request size header
	private static final int headerSize = 4;

	private final ByteBufferPool bufferPool;

	// socket server connection
	private ServerSocket serverSocket;

	private ClientWorker clientWorker;

	// maximum size of client request
	private int maxRequestSize;

	// timemout for socket connection
	private long socketTimeout;

	// timeout checking delay (while blocked in select)
	private long timerDelay;

	// contains SelectionKeys that have reponses pending access.
	private LinkedList responseQueue = new LinkedList();

	/**
	 * Guarded by the responseQueue monitor. Set by handleRead and onChannelResponse, cleared by
	 * ClientWorker.
	 */
	private boolean hasReadyResponses = false;

	// avoid reading twice from a channel while a response is pending
	private LinkedList readInterestQueue = new LinkedList();

	public SocketServerProxy(RemoteObject service, JVueSettings settings)
			throws IOException {
		super(service);

		// get the settings from the server config
		int threadPoolSize = settings.getThreadPoolSize();
		initializeWorkerThreads(threadPoolSize, settings
				.getExtraThreadPoolSize());

		this.bufferPool = new ByteBufferPool(threadPoolSize, bufferSize);

		// bind to TCP socket and listen for connections
		int socketPort = settings.getSocketPort();

		ServerSocketChannel sschannel = ServerSocketChannel.open();
		serverSocket = sschannel.socket();
		serverSocket.bind(new InetSocketAddress(socketPort));
		// Must be non-blocking before run() registers it with the selector.
		sschannel.configureBlocking(false);

		this.maxRequestSize = settings.getMaxRequestSize();

		this.timerDelay = settings.getTimerDelay();

		// configure socket timeout here.
		this.socketTimeout = settings.getSocketTimeout();

		// start the listening thread
		getLogger().info("Opened socket on port: " + socketPort);

		// Started last, so every field set above is visible to run().
		new Thread(this, "SocketServerProxy on port " + socketPort).start();
	}

	private void initializeWorkerThreads(int num, int extra) {
		setMaxNumExtraThreads(extra);

		for (int threadCnt = 1; threadCnt <= num; threadCnt++) {
			createChannelThreads(threadCnt);
		}

		clientWorker = new ClientWorker();
		clientWorker.setName("ClientWorker");
		clientWorker.start();

		getLogger().debug(
				"Initialized " + num + " worker threads in order to "
						+ "read from socket channels.");
	}

	public void run() {
		try {
			Selector selector = Selector.open(); // the Selector initialized

			serverSocket.getChannel().register(selector, SelectionKey.OP_ACCEPT);

			// store the start time. We'll use this to determine when to check
			// for timeouts
			long timestamp = System.currentTimeMillis();
			while (true) {
				try {
					// The select timeout ends at the next timeout sweep, so sweeps happen even
					// with no traffic. With timerDelay 5000 and 4990 ms elapsed it waits 10 ms. It
					// is clamped to 1 because select(0) would block indefinitely.
					long curDelay = (timestamp + timerDelay)
							- System.currentTimeMillis();
					if (curDelay <= 0)
						curDelay = 1;

					// wait for a connection, or for the timeout to expire
					selector.select(curDelay);

					// process any events that are ready to be processed
					Set selKeys = selector.selectedKeys();
					for (Iterator it = selKeys.iterator(); it.hasNext();) {
						SelectionKey key = (SelectionKey) it.next();

						if (key.isValid() && key.isAcceptable()) {
							handleConnection(key, selector);
						}

						if (key.isValid() && key.isReadable()) {
							handleRead(key);
						}

						// remove from event list. If we want to handle this
						// event again in the future, we will have to
						// re-register it.
						it.remove();
					}

					// Restores read interest for channels whose responses ClientWorker has
					// finished writing.
					checkReadInterestQueue();

					if (System.currentTimeMillis() - timestamp >= timerDelay) {
						// establish a connection timeout for all connecting
						// sockets
						for (Iterator it = selector.keys().iterator(); it
								.hasNext();) {
							SelectionKey key = (SelectionKey) it.next();

							SelectionKeyAttachment att = (SelectionKeyAttachment) key
									.attachment();

							// socketTimeout <= 0 disables the timeout. Only channels that have had
							// a read event carry an access time.
							if (att != null && socketTimeout > 0
									&& (System.currentTimeMillis() - att.getAccessTime() >= socketTimeout)) {
								key.cancel();
								key.channel().close();
							}
						}

						timestamp = System.currentTimeMillis();
					}
				} catch (IOException e) {
					// Only an "Interrupted system call" failure is retried. Any other IOException
					// ends the loop and the port stops accepting connections.
					String excStr = e.getMessage();
					if (excStr != null
							&& excStr.startsWith("Interrupted system call")) {
						continue;
					}
					throw e;
				}
			}
		} catch (Throwable t) {
			getLogger().error(
					"Stopped accepting connections on port "
							+ serverSocket.getLocalPort(), t);
		}
	}

	private void handleConnection(SelectionKey key, Selector selector)
			throws IOException {
		ServerSocketChannel server = (ServerSocketChannel) key.channel();

		// accept pending connections
		SocketChannel channel = server.accept();

		// check if newly connected channel is non-null. A null value
		// may be returned if we were expecting a connection, but by the time
		// we
		// called channel.accept() no channel was actually available.
		if (channel != null) {
			channel.finishConnect();

			getLogger().debug("Accepted connection on channel " + channel);

			// configure socket and register it with the selector object
			channel.configureBlocking(false);
			channel.register(selector, SelectionKey.OP_READ);
		}
	}

	/**
	 * A buffer left in the attachment holds a partial request from an earlier read event. Its size
	 * header is re-read and the buffer is grown if the request will not fit. Otherwise a fresh
	 * pool buffer is used.
	 */
	private void handleRead(SelectionKey key) {
		SocketChannel channel = (SocketChannel) key.channel();

		if (channel != null) {
			SelectionKeyAttachment att = (SelectionKeyAttachment) key
					.attachment();
			if (att == null) {
				att = new SelectionKeyAttachment();
				key.attach(att);
			}

			// keep requested size, if we haven't read the client request yet
			ByteBuffer buffer = (ByteBuffer) att.getUserObject();
			int requestSize = -1;
			try {
				if (buffer != null) {
					// continue reading from the same socket in a subsequent
					// read event
					att.setUserObject(null);
					requestSize = readRequestSize(channel, buffer);
					// The capacity must cover the 4-byte header plus the request body.
					buffer = checkBufferCapacity(requestSize + headerSize,
							buffer);
				} else {
					// get a buffer from the pool
					synchronized (bufferPool) {
						buffer = bufferPool.getBuffer();
					}
				}

				ChannelRequest[] requests = readRequestObject(key, requestSize,
						buffer);
				if (requests != null) {
					// return pooled buffer
					// request itself has been extracted
					// from the buffer and no longer
					// needs it
					synchronized (bufferPool) {
						bufferPool.returnBuffer(buffer);
					}

					// temporarily stop receiving read events from this channel
					// until ClientWorker has finished writing the response
					key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);

					synchronized (responseQueue) {
						// exec runs inside the responseQueue lock, so an onChannelResponse
						// arriving during exec waits until this entry is queued and cannot miss
						// it.
						ChannelResponse[] result = exec(requests, true);
						responseQueue.add(new QueueEntry(key, requests, result));

						hasReadyResponses = true;
						responseQueue.notify(); // let client worker thread
												// handle the request now
					}
				}

				// A lone clbGetRemoteEvents call does not refresh the access time, so a client
				// that only polls still times out.
				if (!isPollingCall(requests)) {
					att.touch();
				}
			} catch (ThreadDeath t) {
				throw t;
			} catch (Throwable t) {
				String excStr = t.getMessage();
				if (excStr != null
						&& (excStr
								.startsWith("An existing connection was forcibly closed") || excStr
								.startsWith("Channel closed when reading object"))) {
					getLogger().debug("Closing channel " + key.channel());
				} else {
					getLogger().error("Closing channel " + key.channel(), t);
				}

				key.attach(null);

				// return the buffer to the pool
				synchronized (bufferPool) {
					bufferPool.returnBuffer(buffer);
				}

				try {
					key.cancel();
					key.channel().close();
				} catch (IOException closeException) {
					getLogger().error("Error closing channel", closeException);
				}
			}
		}
	}

	/**
	 * Copies the bytes read so far into a heap buffer of exactly the needed size and returns the
	 * pooled one. With the 139264-byte pool buffer, a 200000-byte request gets 200004 bytes.
	 */
	private ByteBuffer checkBufferCapacity(int requestSize, ByteBuffer buffer) {
		if (requestSize > buffer.capacity()) {
			getLogger().info(
					"Request size " + requestSize + " is bigger than"
							+ " buffer size of " + buffer.capacity() + ", "
							+ "Allocating temporary " + " buffer of size "
							+ requestSize);
			ByteBuffer tempBuffer = ByteBuffer.allocate(requestSize);
			buffer.flip();
			tempBuffer.put(buffer);

			synchronized (bufferPool) {
				bufferPool.returnBuffer(buffer);
			}

			return tempBuffer;
		}

		return buffer;
	}

	private ChannelRequest[] readRequestObject(SelectionKey key,
			int requestSize, ByteBuffer buffer) throws IOException,
			ClassNotFoundException {
		SocketChannel channel = (SocketChannel) key.channel();

		// read as much request as possible from the channel
		long numRead = 0;
		// The size header is parsed only when a single read returns more than 4 bytes.
		while ((numRead = channel.read(buffer)) > 0) {
			if (requestSize < 0 && numRead > headerSize) {
				requestSize = readRequestSize(channel, buffer);
			}
		}

		// position contains the number of total bytes read.
		int totalRead = buffer.position() - headerSize;

		// keep request in buffer, if we haven't finished reading it
		if (numRead == 0 && totalRead != requestSize) {
			// continue reading from the same socket in a subsequent read event
			SelectionKeyAttachment att = (SelectionKeyAttachment) key
					.attachment();
			att.setUserObject(buffer);
			return null;
		}

		if (numRead < 0) {
			throw new IOException("Channel closed when reading object");
		}

		// flip the buffer from write mode to read mode so we can read the
		// request object
		buffer.flip();

		// read back the object
		return (ChannelRequest[]) readObjectFromBuffer(buffer);
	}

	/**
	 * Accepts sizes 1..maxRequestSize only. The position is restored afterwards, so further
	 * channel reads append after the bytes already read.
	 */
	private int readRequestSize(SocketChannel channel, ByteBuffer buffer)
			throws IOException {
		int savePosition = buffer.position();
		// reread our size header
		buffer.rewind();

		int requestSize = buffer.getInt();
		if (requestSize <= 0 || requestSize > maxRequestSize) {
			throw new IOException("Read invalid size from channel : "
					+ requestSize);
		}

		// reset our position for writing the next portion of the
		// request
		buffer.position(savePosition);

		return requestSize;
	}

	public Object readObjectFromBuffer(ByteBuffer buffer) throws IOException,
			ClassNotFoundException {

		// skip the size field
		buffer.position(headerSize);

		return new ChannelRequestInputStream(new ByteBufferInputStream(buffer))
				.readObject();
	}

	private void checkReadInterestQueue() {
		synchronized (readInterestQueue) {
			while (readInterestQueue.size() != 0) {
				SelectionKey key = (SelectionKey) readInterestQueue
						.removeFirst();
				key.interestOps(key.interestOps() | SelectionKey.OP_READ);
			}
		}
	}

	protected void finalize() {
		try {
			serverSocket.close();
		} catch (Exception e) {
		}
	}

	// overrides the method in ServerProxy
	protected void onChannelResponse(Long requestID, ChannelResponse response) {
		synchronized (responseQueue) {
			Iterator it = responseQueue.iterator();
			while (it.hasNext()) {
				QueueEntry entry = (QueueEntry) it.next();
				if (entry.checkResult(requestID, response)) {
					// success, we found the entry
					removeChannelResponse(response.getChannelID(), requestID);
					hasReadyResponses = true;
					responseQueue.notify(); // notify the clientworker thread
					break;
				}
			}
		}
	}

	/**
	 * True only for a single clbGetRemoteEvents request. Null, meaning a request not yet complete,
	 * counts as activity.
	 */
	private boolean isPollingCall(ChannelRequest[] requests) {
		if (requests == null || requests.length != 1)
			return false;

		return "clbGetRemoteEvents".equals(requests[0].getMethod());
	}
}
