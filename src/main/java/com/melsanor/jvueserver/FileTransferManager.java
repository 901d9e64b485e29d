/*
 * Fetches a file that another server holds in its local cache by exchanging numbered transfer
 * events over the collaboration connection. The requesting side registers a FileReceiver and
 * broadcasts 101; a server that holds the file answers with 102; the requester accepts the first
 * answer and sends 103; the chosen server then runs a FileSender thread that sends 104, one
 * gzip-compressed 105 per chunk read, and 106. The receivers and senders tables, keyed by
 * creation-time IDs, link incoming events to the transfer in progress, and entries are removed
 * when the transfer ends.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.RemoteEvent;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.event.FileTransferEvent;
import com.melsanor.jvueserver.event.RemoteEventListener;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

class FileTransferManager implements
    RemoteEventListener
{
  private static final JVueLogger LOGGER = JVueLogger
      .getJVueLogger("com.melsanor.jvueserver.connection");

  private final Hashtable senders = new Hashtable();

  private final Hashtable receivers = new Hashtable();

  private final JVueServer server;

  private String serverName;

  public FileTransferManager(JVueServer server)
  {
    this.server = server;
    serverName = this.server.getSettings().getServerName();
  }

  /**
   * Blocks the calling thread until the transfer finishes, is cancelled or times out, and returns
   * true only for a finished, uncancelled transfer; the receiver stays registered for that whole
   * time so that incoming events can reach it.
   */
  public boolean uploadRemoteFile(String remoteName, String localName)
  {
    FileReceiver receiver = new FileReceiver(remoteName, localName);
    receivers.put(receiver.getID(), receiver);
    int timeouts = 0;
    try
    {
      return receiver.uploadRemoteFile();
    }
    finally
    {
      receivers.remove(receiver.getID());
    }
  }

  public void remoteEventReceived(RemoteEvent event)
  {
    if (!(event instanceof FileTransferEvent))
    {
      return;
    }
    FileTransferEvent transferEvent = (FileTransferEvent) event;
    // Events that this server sent itself are ignored, so a server never answers its own request.
    if (serverName.equals(transferEvent.getSourceServerName()))
    {
      return;
    }
    switch (transferEvent.getEvent())
    {
      case 101: // file requested
        onFileTransferRequest(transferEvent);
        break;
      case 102: // request acknowledged
        onAckFileTransfer(transferEvent);
        break;
      case 103: // transfer confirmed
        onConfirmFileTransfer(transferEvent);
        break;
      case 104: // transfer started
        onFileTransferStarted(transferEvent);
        break;
      case 105: // data chunk
        onFileDataReceived(transferEvent);
        break;
      case 106: // transfer ended
        onFileTransferEnded(transferEvent);
        break;
    }
  }

  /**
   * Answers a request only if the file is in the local cache and no sender for that name is active
   * here; the reply is addressed to the requester's receiver ID and server.
   */
  private void onFileTransferRequest(FileTransferEvent transferEvent)
  {
    try
    {
      String remoteName = transferEvent.getFileName();

      String localName = getLocalCache().getLocalName(remoteName);
      if (localName != null)
      {
        // check to see if the file is currently being transfered
        FileSender file = getFileSender(remoteName);
        if (file == null)
        {
          notifyRemoteListeners(102, -1,
              new long[]{transferEvent.getSourceID()}, transferEvent.getSourceServerName(),
              remoteName, null);
        }
      }
    }
    catch (RemoteException e)
    {
      LOGGER.error("File transfer request failed: File not found.", e);
    }
  }

  private void onAckFileTransfer(FileTransferEvent transferEvent)
  {
    // Acknowledgements carry the requester's server name and receiver ID, so only the requesting
    // server acts on them, and the first destination ID selects the receiver.
    if (!serverName.equals(transferEvent.getDestinationServerName()))
    {
      return;
    }
    long[] ids = transferEvent.getDestinationIDs();
    if (ids == null || ids.length <= 0)
    {
      return;
    }
    // Long compares by value, so a newly created Long finds the receiver stored under the same ID.
    FileReceiver file = (FileReceiver) receivers.get(new Long(ids[0]));
    if (file != null)
    {
      file.confirmFileTransfer(transferEvent.getSourceServerName());
    }
  }

  /**
   * Runs the sender on its own thread so that event delivery is not held up while the whole file
   * is read and sent; the sender is unregistered once doFileTransfer returns.
   */
  private void onConfirmFileTransfer(FileTransferEvent transferEvent)
  {
    if (!serverName.equals(transferEvent.getDestinationServerName()))
    {
      return;
    }
    try
    {
      String remoteName = transferEvent.getFileName();

      String localName = getLocalCache().getLocalName(remoteName);
      if (localName != null)
      {
        final FileSender sender = new FileSender(remoteName, localName);
        senders.put(sender.getID(), sender);
        Runnable transfer = new Runnable()
        {
          public void run()
          {
            sender.doFileTransfer();
            senders.remove(sender.getID());
          }
        };
        (new Thread(transfer, "FileTransfer Thread")).start();
      }
    }
    catch (RemoteException e)
    {
      LOGGER.error("Failed to confirm file transfer: File not found.", e);
    }
  }

  /**
   * Start, data and end events are matched to a receiver by file name only, not by server or ID.
   */
  private void onFileTransferStarted(FileTransferEvent transferEvent)
  {
    FileReceiver file = getFileReceiver(transferEvent.getFileName());
    if (file != null)
    {
      file.startDownload();
    }
  }

  private void onFileDataReceived(FileTransferEvent transferEvent)
  {
    FileReceiver file = getFileReceiver(transferEvent.getFileName());
    if (file != null)
    {
      file.write((byte[]) transferEvent.getParameter());
    }
  }

  private void onFileTransferEnded(FileTransferEvent transferEvent)
  {
    FileReceiver file = getFileReceiver(transferEvent.getFileName());
    if (file != null)
    {
      file.endDownload();
    }
  }

  /**
   * Linear scan that returns the first receiver whose name matches, in the table's enumeration
   * order, or null.
   */
  private FileReceiver getFileReceiver(String remoteName)
  {
    Enumeration list = receivers.elements();
    while (list.hasMoreElements())
    {
      FileReceiver file = (FileReceiver) list.nextElement();
      if (remoteName.equals(file.getFileName()))
      {
        return file;
      }
    }
    return null;
  }

  private FileSender getFileSender(String remoteName)
  {
    Enumeration list = senders.elements();
    while (list.hasMoreElements())
    {
      FileSender file = (FileSender) list.nextElement();
      if (remoteName.equals(file.getFileName()))
      {
        return file;
      }
    }
    return null;
  }

  private Cache getLocalCache()
  {
    return server.getVCETConnection().getLocalCache();
  }

  /**
   * Every event is stamped with this server as its source server before it is broadcast.
   */
  private void notifyRemoteListeners(int event, long sourceID,
      long[] targetIDs, String targetServer, String fileName, Object data)
  {
    FileTransferEvent transferEvent = new FileTransferEvent(event, sourceID, targetIDs,
        serverName, targetServer, fileName, data);
    server.getCollaborationManager().getConnection()
        .notifyRemoteListeners(transferEvent);
  }

  /**
   * Tracks one incoming transfer; the output stream also serves as the lock and the wait/notify
   * monitor shared by the waiting thread and the event handlers.
   */
  class FileReceiver
  {
    /**
     * One minute of idle time; because the counter is reset whenever data arrives, this bounds the
     * gap between chunks, not the whole transfer.
     */
    long timeoutMillis = 1 * 60 * 1000;

    long pollIntervalMillis = 1000;

    /**
     * The ID is the creation time in milliseconds and is the key under which the receiver is
     * registered.
     */
    Long id = new Long(System.currentTimeMillis());

    String fileName = null;
    String localName = null;

    String source = null;

    boolean started = false;
    boolean finished = false;
    boolean cancelled = false;

    long elapsedMillis = 0;

    ServerOutputStream output = null;

    public FileReceiver(String file, String localFile)
    {
      fileName = file;
      localName = localFile;
    }

    public Long getID()
    {
      return id;
    }

    public String getSource()
    {
      return source;
    }

    public String getFileName()
    {
      return fileName;
    }

    public void startDownload()
    {
      started = true;
    }

    /**
     * Sets finished under the lock and wakes the waiting loop so it can stop before the next poll.
     */
    public void endDownload()
    {
      synchronized (output)
      {
        finished = true;
        output.notify();
      }
    }

    public boolean uploadRemoteFile()
    {
      try
      {
        // The stream is created before the request is broadcast, so the lock object exists by the
        // time any answer for this receiver arrives.
        output = new ServerOutputStream(localName, 2);
      }
      catch (VueRemoteException vre)
      {
        LOGGER.error("Failed to create output stream " + localName, vre);
        return false;
      }
      try
      {
        notifyRemoteListeners(101, id, null, null,
            fileName, null);
        // Wakes at least once per second to check the flags; with 1000 ms polls and a 60000 ms
        // limit, the loop gives up on the 61st idle wake, when elapsedMillis reaches 61000.
        while (true)
        {
          synchronized (output)
          {
            try
            {
              output.wait(pollIntervalMillis);
            }
            catch (InterruptedException e)
            {
              cancelled = true;
            }
          }
          if (!cancelled)
            cancelled = Thread.currentThread().isInterrupted();
          if (cancelled || finished)
            break;
          elapsedMillis += pollIntervalMillis;
          if (elapsedMillis > timeoutMillis)
            break;
        }
        // Closing under the lock keeps a concurrent write from running while the stream closes.
        synchronized (output)
        {
          output.close();
        }
      }
      catch (IOException ioe)
      {
        LOGGER.error("Failed to download file " + localName, ioe);
      }
      return finished && !cancelled;
    }

    /**
     * Only the first acknowledging server becomes the source; later acknowledgements are ignored,
     * and no confirmation is sent once the transfer is cancelled.
     */
    private void confirmFileTransfer(String sender)
    {
      synchronized (output)
      {
        if (source == null && !cancelled)
        {
          source = sender;
          notifyRemoteListeners(103, id, null,
              source, fileName, null);
        }
      }
    }

    private void write(byte[] data)
    {
      // Chunks that arrive before the start event are dropped.
      if (!started)
      {
        return;
      }

      synchronized (output)
      {
        if (!cancelled)
        {
          try
          {
            // Each non-empty chunk resets the idle timer and is written as received; a null or
            // empty payload is taken as the end of the data.
            if (data != null && data.length > 0)
            {
              elapsedMillis = 0;
              output.write(data);
            }
            else
            {
              finished = true;
            }
            output.notify();
          }
          catch (IOException ioe)
          {
            // A write failure cancels the transfer and wakes the waiting loop so that it returns
            // false.
            LOGGER.error("Failed to write data " + localName, ioe);
            cancelled = true;
            output.notify();
          }
        }
      }
    }

  }

  class FileSender
  {
    Long id = new Long(System.currentTimeMillis());

    String fileName;
    String localPath;

    FileSender(String file, String localFile)
    {
      fileName = file;
      localPath = localFile;
    }

    Long getID()
    {
      return id;
    }

    public String getFileName()
    {
      return fileName;
    }

    /**
     * Waits one second before announcing the start, then streams the file in 128 KB reads, sending
     * one compressed event per read.
     */
    void doFileTransfer()
    {
      if (localPath == null)
      {
        return;
      }
      try
      {
        Thread.sleep(1000);
      }
      catch (InterruptedException e)
      {
      }

      notifyRemoteListeners(104, id, null, null,
          fileName, null);

      try
      {
        int byteCount = 0;
        byte[] bytes = new byte[131072];
        FileInputStream stream = new FileInputStream(localPath);
        int chunk;
        while ((chunk = stream.read(bytes)) != -1)
        {
          // Each chunk is compressed on its own as a complete gzip stream, so chunks are not parts
          // of one shared stream.
          byte[] compressed = compress(bytes, 0, chunk);
          notifyRemoteListeners(105, id, null, null,
              fileName, compressed);
        }
        stream.close();
      }
      catch (IOException ioe)
      {
        LOGGER.error("Failed to transfer file " + localPath, ioe);
        return;
      }

      // The end event is sent only after the whole file was read. If reading failed, the
      // receiver times out instead.
      notifyRemoteListeners(106, id, null, null,
          fileName, null);
    }

    /**
     * Compresses data.
     * 
     * @param buffer
     *          the data buffer
     * @param dataStart
     *          data starts here
     * @param dataLength
     *          length of data
     */
    private byte[] compress(byte[] buffer, int dataStart, int dataLength)
    {
      // Closing the gzip stream writes its trailer, so the byte array is complete only after
      // close.
      try
      {
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        GZIPOutputStream zipStream = new GZIPOutputStream(bytesStream);
        zipStream.write(buffer, dataStart, dataLength);
        zipStream.flush();
        zipStream.close();
        return bytesStream.toByteArray();
      }
      catch (IOException ioex)
      {
        LOGGER.error("Failed to compress file " + localPath, ioex);
      }
      return null;
    }

  }

}
