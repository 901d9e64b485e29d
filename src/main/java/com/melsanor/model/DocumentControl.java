/*
 * Wraps one document open on a remote server and forwards each document operation as a named
 * remote call tagged with this document's ID. Quick calls go through execCommand, which holds the
 * server's shared document lock around a synchronous exec. Fire-and-forget setters go through
 * startAsync, and long tasks go through execWithPolling, which starts the task and polls for
 * partial results until the final response arrives. The constructor opens the document through
 * openDocument, and restoreDocument repeats that open with the saved inputs after a reconnect;
 * object IDs in results become input streams through getRemoteStream.
 */
package com.melsanor.model;

import com.melsanor.core.AttributeData;
import com.melsanor.core.Authorization;
import com.melsanor.core.BandListData;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.EntityListData;
import com.melsanor.core.MarkupConvertOptions;
import com.melsanor.core.MarkupPolicy;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.MobilePackSyncOptions;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.PAN_BLOCK;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_Configuration;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_CtlShowEntity;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PageData;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.PrintInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RasterData;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.core.SymbolLibraryRequest;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.Vue3DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Messages;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueconnection.VueInputStream;

import java.awt.Font;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class DocumentControl
  implements RemoteMethodConstants
{
	  /**
	   * Server-side ID of the open document; replaced by the ID that openDocument returns, both at
	   * construction and on restore, so it can differ from the ID the caller passed in.
	   */
	  private DocID docId;
	  /**
	   * Kept so restoreDocument can reopen the document with the same credentials; a clone shares
	   * its base's instance.
	   */
	  private Authorization authorization;
	  private ServerControl serverControl;
	  private boolean modified;
	  /**
	   * Longest wait, in milliseconds, between partial-result polls in execWithPolling; also caps
	   * the first poll interval when it is below 100.
	   */
	  private int resultTimeout;
	  private TaskProgressListener progressListener;
	  private Map openOptions;
	  /**
	   * Raw bytes given at open time; restoreDocument sends them again, and getDrawingInfo passes
	   * them with every request.
	   */
	  private byte[] documentData;

	  DocumentControl(ServerControl serverControl, DocID id, Authorization authorization, byte[] data, WIN_INIENTRY[] iniEntries, Map options, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    this.docId = null;
	    this.authorization = null;

	    this.serverControl = null;

	    this.modified = false;

	    this.documentData = null;

	    this.progressListener = null;

	    this.openOptions = null;

	    this.resultTimeout = 500;

	    // Both checks run before any remote call, so a bad argument fails without touching the
	    // server.
	    if (id == null) {
	      throw new IllegalArgumentException("Attempt to create document with null doc ID");
	    }

	    if (serverControl != null)
	      this.serverControl = serverControl; else {
	      throw new IllegalArgumentException("No ServerControl available !!!");
	    }

	    // These four are stored before the open so restoreDocument can later replay the same open
	    // with the same inputs.
	    this.documentData = data;
	    this.authorization = authorization;
	    this.openOptions = options;
	    this.progressListener = listener;

	    // The returned ID can differ from the requested one and is the one used for all later
	    // calls.
	    DocID openedId = openDocument(id, authorization, data, iniEntries, options, listener);

	    if (openedId == null) {
	      throw new VueRemoteException("File open failed for " + id);
	    }

	    setDocId(openedId);
	  }

	  /**
	   * Builds a control for a document the server has already cloned; only called from
	   * cloneDocument while it holds the document lock.
	   */
	  private DocumentControl(DocumentControl base, DocID clonedId)
	  {
	    this.docId = null;

	    this.authorization = null;

	    this.serverControl = null;

	    this.modified = false;

	    this.documentData = null;

	    this.progressListener = null;

	    this.openOptions = null;

	    this.resultTimeout = 500;

	    // A null-valued DocID is rejected as well as a null reference, since every later call
	    // would be addressed to it.
	    if ((base == null) || (clonedId == null) || (clonedId.isNullDocID()))
    {
	      throw new IllegalArgumentException("Invalid base document control or cloned doc id");
	    }

	    setDocId(clonedId);
	    // The clone shares the connection, authorization and poll timeout of its base; document
	    // bytes, open options and progress listener are not copied and stay null.
	    this.serverControl = base.serverControl;

	    this.authorization = base.authorization;

	    this.resultTimeout = base.resultTimeout;

	    this.modified = false;
	  }

	  private final Authorization getAuthorization()
	  {
	    return this.authorization;
	  }

	  private final ServerControl getServerControl()
	  {
	    return this.serverControl;
	  }

	  private final byte[] getDocumentData()
	  {
	    return this.documentData;
	  }

	  private TaskProgressListener getProgressListener()
	  {
	    return this.progressListener;
	  }

	  private Map getOpenOptions()
	  {
	    return this.openOptions;
	  }

	  public DocID getDocId()
	  {
	    return this.docId;
	  }

	  private void setDocId(DocID id)
	  {
	    this.docId = id;
	  }

	  private int getResultTimeout()
	  {
	    return this.resultTimeout;
	  }

	  void setResultTimeout(int timeout)
	  {
	    this.resultTimeout = timeout;
	  }

	  /**
	   * The lock object belongs to the ServerControl, so calls that take it are serialized across
	   * every document sharing that connection, not just this one.
	   */
	  private Object getDocExecLock2()
	  {
	    return getServerControl().getDocExecLock();
	  }

	  private final Object execSimple(String method)
	    throws VueRemoteException
	  {
	    return execCommand(method, (Object[])null);
	  }

	  private Object execSingle(String method, Object arg)
	    throws VueRemoteException
	  {
	    Object result = execCommand(method, new Object[] { arg });
	    return result;
	  }

	  /**
	   * All synchronous calls end here; the lock is held for the whole round trip, so one slow
	   * reply delays every other locked call on the same ServerControl.
	   */
	  private Object execCommand(String method, Object[] args)
	    throws VueRemoteException
	  {
	    synchronized (getDocExecLock2()) {
	      return getServerControl().exec(method, getDocId(), args);
	    }
	  }

	  /**
	   * Runs a long server task and gathers its results into an array of resultClass; returns null
	   * when nothing was collected, including after an interruption or a lost connection. On a
	   * direct connection the call is synchronous and the listener rides along as the last
	   * argument; otherwise the task is started asynchronously and partial results are polled
	   * while the document lock is held.
	   */
	  private Object[] execWithPolling(DocID id, String method, Object[] args, Class resultClass, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    if (getServerControl().isDirectConnection()) {
	      // On this path the listener is sent with the call itself, gets the whole TaskResults
	      // once, and then null to mark completion; PageData items are not removed here and the
	      // server's array is returned without retyping to resultClass.
	      Object result = getServerControl().exec(method, id, appendArg(args, listener));

	      if ((result instanceof TaskResults)) {
	        TaskResults taskResults = (TaskResults)result;
	        if (listener != null) {
	          listener.onResultsUpdate(taskResults);
	        }
	        result = taskResults.getResults();
	      }
	      if (listener != null) {
	        listener.onResultsUpdate(null);
	      }
	      if (result == null)
	        return null;
	      // A single non-array result is wrapped so callers can always read the last element of
	      // the array.
	      if (!(result instanceof Object[]))
	        return new Object[] { result };
	      return (Object[])result;
	    }
	    // The lock stays held for the whole poll, so no other locked call on this connection can
	    // run until the task finishes or is abandoned.
	    synchronized (getDocExecLock2())
	    {
	      // A null placeholder takes the listener's argument slot, because on this path progress
	      // comes from polling instead of from the server calling back.
	      ChannelResponse response = execAsyncCommand(id, method, appendArg(args, null));

	      Object feedback = null;

	      // Polling starts every 100 ms and slows down to at most the result timeout, 500 ms by
	      // default.
	      long initialInterval = 100L;
	      long maxInterval = getResultTimeout();

	      if (maxInterval < initialInterval)
	        initialInterval = maxInterval;
	      Vector collected = new Vector();

	      long waitInterval = initialInterval;

	      // -1 until partial results first arrive, then the number of polls that brought nothing new
	      long emptyPolls = -1L;

	      // Once more than this many polls have come back empty, the interval doubles and the
	      // count restarts.
	      long emptyPollLimit = 1L;

	      boolean interrupted = false;

	      // Zero makes the first elapsed time huge, so the first pass polls immediately without
	      // waiting.
	      long lastPollTime = 0L;

	      boolean resultSet = false;

	      // Poll for partial results until the final response is set
	      while (true)
	      {
	        TaskResults taskResults = null;

	        synchronized (response) {
	          resultSet = response.isResultSet();

	          // The wait is skipped when feedback from the listener is pending, so it reaches the
	          // server on the very next poll; it also returns early if the response's monitor is
	          // notified.
	          if ((!resultSet) && (feedback == null))
	          {
	            long elapsed = System.currentTimeMillis() - lastPollTime;
	            if (elapsed < waitInterval)
	              try {
	                response.wait(waitInterval - elapsed);
	              } catch (InterruptedException e) {
	                interrupted = true;
	              }
	          }
	        }
	        // Both a caught InterruptedException and an interrupt flag set elsewhere stop the
	        // poll: the server task is cancelled and anything collected is discarded, so the
	        // method returns null. cancelCurrentTask takes the document lock again, which works
	        // because Java monitors are reentrant.
	        if ((interrupted) || (Thread.currentThread().isInterrupted())) {
	          cancelCurrentTask();
	          collected.removeAllElements();
	          break;
	        }

	        if (!resultSet)
	          try {
	            lastPollTime = System.currentTimeMillis();
	            taskResults = requestPartialResults(id, feedback);
	            // Backoff counting starts only after the first non-null partial reply; before
	            // that, empty polls never slow the interval.
	            if ((taskResults != null) && (emptyPolls == -1L))
	              emptyPolls = 0L;
	          }
	          catch (VueRemoteException e) {
	            Messages.debugMsg("Failed to get partial results", e);
	            Throwable detail = e.getDetail();
	            // Only an interrupt or a socket failure ends the poll; other failures are logged
	            // and polling continues on the next pass.
	            if (((detail instanceof InterruptedException)) || ((detail instanceof SocketException)))
	            {
	              cancelCurrentTask();
	              collected.removeAllElements();
	              break;
	            }
	          }
	        else {
	          Object result = response.getResult();
	          // The server can deliver its failure as the result object, which is thrown here to
	          // the caller, still inside the lock block that is released on exit.
	          if ((result instanceof VueRemoteException)) {
	            throw ((VueRemoteException)result);
	          }

	          // A plain final result is wrapped as complete progress (1.0) so the code below
	          // handles it like any partial reply.
	          if ((result instanceof TaskResults))
	            taskResults = (TaskResults)result;
	          else
	            taskResults = new TaskResults(1.0D, (result instanceof Object[]) ? (Object[])result : new Object[] { result });
	        }
	        Object nextFeedback = null;
	        if (taskResults != null) {
	          Object[] results = taskResults.getResults();
	          if (results != null) {
	            for (int j = 0; j < results.length; j++) {
	              // PageData items are passed to the listener but never collected, so they can
	              // never be the last element a caller reads as the final result.
	              if (!(results[j] instanceof PageData))
	                collected.addElement(results[j]);
	            }
	          }
	          else if (emptyPolls >= 0L) {
	            emptyPolls += 1L;
	          }
	          // An explicit listener gets every update, and its return value becomes the feedback
	          // for the next poll. Without one, the document's own listener hears only updates
	          // whose results are PAN_RESOURCEINFO arrays.
	          if (listener != null)
	            nextFeedback = listener.onResultsUpdate(taskResults);
	          else if (((results instanceof PAN_RESOURCEINFO[])) && (getProgressListener() != null)) {
	            nextFeedback = getProgressListener().onResultsUpdate(taskResults);
	          }
	        }
	        else if (emptyPolls >= 0L) {
	          emptyPolls += 1L;
	        }
	        // Back off while polls keep coming back empty
	        if (emptyPolls > emptyPollLimit) {
	          waitInterval *= 2L;
	          if (waitInterval > maxInterval)
	            waitInterval = maxInterval;
	          emptyPolls = 0L;
	        }
	        feedback = nextFeedback;
	        // The loop body runs once more after the result is set, so the final reply is
	        // collected and shown to the listener before leaving.
	        if (resultSet)
	        {
	          break;
	        }
	      }
	      // Null tells the listener the task is over; it is sent only on normal completion, not
	      // after cancellation.
	      if ((listener != null) && (resultSet)) {
	        listener.onResultsUpdate(null);
	      }
	      int size = collected.size();
	      if (size <= 0) {
	        return null;
	      }
	      // Every collected element must be an instance of resultClass, or copyInto throws
	      // ArrayStoreException.
	      Object[] typedResults = (Object[])Array.newInstance(resultClass, size);
	      collected.copyInto(typedResults);
	      return typedResults;
	    }
	  }

	  private Object[] execTyped(String method, Object[] args, Class resultClass, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    return execWithPolling(getDocId(), method, args, resultClass, listener);
	  }

	  /**
	   * Builds a new array with first at index 0 followed by args; a null args gives a one-element
	   * array.
	   */
	  private Object[] prependArg(Object first, Object[] args)
	  {
	    Object[] result = null;
	    if (args != null) {
	      result = new Object[args.length + 1];
	      result[0] = first;
	      System.arraycopy(args, 0, result, 1, args.length);
	    }
	    else {
	      result = new Object[] { first };
	    }
	    return result;
	  }

	  /**
	   * Builds a new array with args followed by last; a null args gives a one-element array
	   * holding only last.
	   */
	  private Object[] appendArg(Object[] args, Object last)
	  {
	    Object[] result = null;
	    if (args != null) {
	      result = new Object[args.length + 1];
	      System.arraycopy(args, 0, result, 0, args.length);
	      result[args.length] = last;
	    }
	    else {
	      result = new Object[] { last };
	    }
	    return result;
	  }

	  /**
	   * Unlike exec, execAsync gets the document ID as the first element of the argument array.
	   */
	  private ChannelResponse execAsyncCommand(DocID id, String method, Object[] args)
	    throws VueRemoteException
	  {
	    return getServerControl().execAsync(0, method, prependArg(id, args));
	  }

	  /**
	   * Returns once the request is issued; the setters that call it ignore the response, so they
	   * do not wait for the server to finish. It does not take the document lock.
	   */
	  private ChannelResponse startAsync(String method, Object[] args)
	    throws VueRemoteException
	  {
	    return execAsyncCommand(getDocId(), method, args);
	  }

	  /**
	   * Sends several method calls in one round trip under the document lock; the result array
	   * comes straight from the server.
	   */
	  public final Object[] batchExec2(RemoteMethod[] methods)
	    throws VueRemoteException
	  {
	    Object[] results = null;
	    synchronized (getDocExecLock2()) {
	      results = getServerControl().batchExec(getDocId(), methods);
	    }
	    return results;
	  }

	  protected boolean restoreConnection()
	  {
	    boolean restored = false;
	    synchronized (getDocExecLock2()) {
	      restored = getServerControl().restoreVueConnection();
	    }
	    return restored;
	  }

	  /**
	   * Reopens the document after a reconnect using the saved ID, authorization, bytes, options
	   * and listener. The LoadDefaultPage flag is written into the stored options map itself, so
	   * it stays false for every later use of that map. INI entries are not sent again. On success
	   * the new ID replaces the old one.
	   */
	  boolean restoreDocument()
	    throws VueRemoteException
	  {
	    DocID restoredId = null;

	    Map options = getOpenOptions();
	    options.put("LoadDefaultPage", Boolean.valueOf(false));
	    restoredId = openDocument(getDocId(), getAuthorization(), getDocumentData(), null, options, getProgressListener());

	    if (restoredId == null) {
	      Messages.debugMsg("Unable to restore document " + getDocId());
	      return false;
	    }
	    setDocId(restoredId);

	    return true; }

	  /**
	   * Opening is two steps under one lock: fileCreate allocates a server document from the
	   * requested ID and INI entries, then fileOpen loads the data into it by polling. The lock
	   * spans both steps, and the nested lock in execWithPolling is reentrant.
	   */
	  private DocID openDocument(DocID id, Authorization authorization, byte[] data, WIN_INIENTRY[] iniEntries, Map options, TaskProgressListener listener) throws VueRemoteException
	  {
	    synchronized (getDocExecLock2())
	    {
	      DocID createdId = (DocID)getServerControl().exec("fileCreate", id, new Object[] { iniEntries });

	      if (createdId == null) {
	        throw new VueRemoteException("Failed to create document");
	      }

	      // The caller's authorization is converted by the server control before it goes into the
	      // open request, and the converted value is reported back through onFileOpen.
	      Authorization clientAuthorization = getServerControl().getClientAuthorization(authorization);

	      Object[] results = execWithPolling(createdId, "fileOpen", new Object[] { clientAuthorization, data, options }, Object.class, listener);

	      // The last collected element is the final answer; earlier elements are progress items.
	      // It must be the opened DocID.
	      Object result = results != null ? results[(results.length - 1)] : null;
	      if (!(result instanceof DocID)) {
	        if ((result instanceof VueRemoteException))
	        {
	          throw ((VueRemoteException)result);
	        }throw new VueRemoteException("Unexpected result: " + result);
	      }

	      getServerControl().onFileOpen((DocID)result, clientAuthorization);

	      return (DocID)result;
	    }
	  }

	  public DocumentInfo getDocumentInfo() throws VueRemoteException
	  {
	    return (DocumentInfo)execCommand("documentInfo", (Object[])null);
	  }

	  public Object getGlobalAttributeInfo(String name, Object arg) throws VueRemoteException
	  {
	    return execCommand("fileGetGlobalAttributeInfo", new Object[] { name, arg });
	  }

	  /**
	   * Runs as a polled task so page loading can report progress; the last result must be a
	   * PageInfo, a delivered VueRemoteException is thrown, and anything else, null included,
	   * becomes an "Unexpected result" error.
	   */
	  public PageInfo getPageInfo(int page, boolean firstFlag, boolean secondFlag, TaskProgressListener listener) throws VueRemoteException
	  {
	    Object[] results = execTyped("pageInfo", new Object[] { new Integer(page), new Boolean(firstFlag), new Boolean(secondFlag) }, Object.class, listener);

	    Object result = results != null ? results[(results.length - 1)] : null;
	    if ((result instanceof PageInfo))
	      return (PageInfo)result;
	    if ((result instanceof VueRemoteException)) {
	      throw ((VueRemoteException)result);
	    }
	    throw new VueRemoteException("Unexpected result: " + result);
	  }

	  /**
	   * Convenience form that fixes the two flags to true and false.
	   */
	  public PageInfo getPageInfo(int page, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    return getPageInfo(page, true, false, listener);
	  }

	  public boolean getFileState() throws VueRemoteException {
	    // The reply is unboxed directly, so a null reply throws NullPointerException.
	    Boolean state = (Boolean)execSimple("fileGetState");
	    return state.booleanValue();
	  }

	  /**
	   * Closing goes through the server control's own call rather than execCommand, but under the
	   * same lock.
	   */
	  public void closeFile() throws VueRemoteException {
	    synchronized (getDocExecLock2()) {
	      getServerControl().fileClose(getDocId());
	    }
	  }

	  public void printFile() throws VueRemoteException {
	    execSimple("filePrint");
	  }

	  /**
	   * The server returns the rendered output either inline as bytes or as an ObjectID naming a
	   * server-side stream, which is read to the end and closed here. Any other reply gives null,
	   * and a read failure becomes a VueRemoteException.
	   */
	  public byte[] renderBytes(RenderOptions options) throws VueRemoteException {
	    byte[] bytes = null;
	    Object result = execSingle("fileRender", options);
	    if ((result instanceof byte[])) {
	      bytes = (byte[])result;
	    }
	    else if ((result instanceof ObjectID)) {
	      try {
	        VueInputStream stream = getRemoteStream((ObjectID)result);
	        if (stream == null) {
	          return null;
	        }
	        bytes = stream.readAllAndClose();
	      } catch (IOException e) {
	        throw new VueRemoteException("Failed to get render output", e);
	      }
	    }
	    return bytes;
	  }

	  /**
	   * Like renderBytes, but an ObjectID reply is returned as an unread stream instead of bytes;
	   * any other reply is returned unchanged.
	   */
	  public Object renderObject(RenderOptions options)
	    throws VueRemoteException
	  {
	    Object result = execSingle("fileRender", options);
	    if ((result instanceof ObjectID)) {
	      result = getRemoteStream((ObjectID)result);
	    }
	    return result;
	  }

	  public DocumentControl cloneDocument()
	    throws VueRemoteException
	  {
	    // Cloning and wrapping run under one lock so the clone's ID is not used by another call
	    // before its control exists.
	    synchronized (getDocExecLock2())
	    {
	      DocID clonedId = getServerControl().fileClone(getDocId());
	      return new DocumentControl(this, clonedId);
	    }
	  }

	  public void setBaseFont(Font font) throws VueRemoteException
	  {
	    // This and the other startAsync setters do not wait, so a get issued right after may run
	    // before the change is applied.
	    startAsync("fileSetBaseFont", new Object[] { font });
	  }

	  public PAN_VIEWPORT[] getViewports() throws VueRemoteException
	  {
	    return (PAN_VIEWPORT[])execSimple("fileGetViewportsState");
	  }

	  public void setViewports(PAN_VIEWPORT[] viewports) throws VueRemoteException
	  {
	    startAsync("fileSetViewportsState", new Object[] { viewports });
	  }

	  public PAN_LAYER[] getLayers() throws VueRemoteException
	  {
	    return (PAN_LAYER[])execSimple("fileGetLayersState");
	  }

	  public void setLayers(PAN_LAYER[] layers) throws VueRemoteException
	  {
	    startAsync("fileSetLayersState", new Object[] { layers });
	  }

	  public PAN_XREF[] getXRefs() throws VueRemoteException
	  {
	    return (PAN_XREF[])execSimple("fileGetXRefsState");
	  }

	  public void setXRefs(PAN_XREF[] xrefs) throws VueRemoteException
	  {
	    startAsync("fileSetXRefsState", new Object[] { xrefs });
	  }

	  public PAN_BLOCK[] getBlockNames() throws VueRemoteException
	  {
	    return (PAN_BLOCK[])execSimple("fileGetBlocksNames");
	  }

	  public int getBlock() throws VueRemoteException
	  {
	    Integer block = (Integer)execSimple("fileGetBlock");
	    return block.intValue();
	  }

	  public void setBlock(int block) throws VueRemoteException
	  {
	    // Polled so that block changes report progress to the document's listener. Success is a
	    // null final result; the poller also returns null when nothing was collected. Any other
	    // result is thrown as an error.
	    Object[] results = execTyped("fileSetBlock", new Object[] { new Integer(block) }, Object.class, getProgressListener());

	    Object result = results != null ? results[(results.length - 1)] : null;

	    if (result == null)
	      return;
	    if ((result instanceof VueRemoteException)) {
	      throw ((VueRemoteException)result);
	    }
	    throw new VueRemoteException("Unexpected result: " + result);
	  }

	  public void addEntityHighlight(PAN_CtlShowEntity[] entities)
	    throws VueRemoteException
	  {
	    execCommand("fileAddEntityHighlight", new Object[] { entities });
	  }

	  public void removeEntityHighlight(PAN_CtlShowEntity[] entities)
	    throws VueRemoteException
	  {
	    execCommand("fileRemoveEntityHighlight", new Object[] { entities });
	  }

	  public void clearEntityHighlight() throws VueRemoteException
	  {
	    execSimple("fileClearEntityHighlight");
	  }

	  public PAN_VIEW[] getViewNames() throws VueRemoteException
	  {
	    return (PAN_VIEW[])execSimple("fileGetViewsNames");
	  }

	  public PAN_VIEW getView() throws VueRemoteException
	  {
	    Object view = execSimple("fileGetView");
	    return (PAN_VIEW)view;
	  }

	  public void setView(PAN_VIEW view, int mode) throws VueRemoteException
	  {
	    // Follows the same pattern as setBlock: success is a null final result, anything else is
	    // an error.
	    Object[] results = execTyped("fileSetView", new Object[] { view, new Integer(mode) }, Object.class, getProgressListener());

	    Object result = results != null ? results[(results.length - 1)] : null;

	    if (result == null)
	      return;
	    if ((result instanceof VueRemoteException)) {
	      throw ((VueRemoteException)result);
	    }
	    throw new VueRemoteException("Unexpected result: " + result);
	  }

	  public void setPage(int page) throws VueRemoteException
	  {
	    // The trailing FALSE is fixed for every page change made through this method.
	    startAsync("fileSetPage", new Object[] { new Integer(page), Boolean.FALSE });
	  }

	  public void setRotate(int rotation) throws VueRemoteException
	  {
	    startAsync("fileSetRotate", new Object[] { new Integer(rotation) });
	  }

	  public void setFlip(int flip) throws VueRemoteException {
	    startAsync("fileSetFlip", new Object[] { new Integer(flip) });
	  }

	  public long getImageEx(int index) throws VueRemoteException
	  {
	    // Unboxed directly, so a reply that is not a Long throws ClassCastException, and a null
	    // reply throws NullPointerException.
	    Object result = execCommand("fileGetImageEx", new Object[] { new Integer(index) });

	    Long value = (Long)result;
	    return value.longValue();
	  }

	  public void setImageEx(int index, long value) throws VueRemoteException
	  {
	    startAsync("fileSetImageEx", new Object[] { new Integer(index), new Long(value) });
	  }

	  public void setTileMode(int mode) throws VueRemoteException
	  {
	    startAsync("fileSetTileMode", new Object[] { new Integer(mode) });
	  }

	  public void enableModes(int modes, boolean enable) throws VueRemoteException
	  {
	    execCommand("fileEnableModes", new Object[] { new Integer(modes), new Boolean(enable) });
	  }

	  public void enableOptions(int options, int values) throws VueRemoteException
	  {
	    execCommand("fileEnableOptions", new Object[] { new Integer(options), new Integer(values) });
	  }

	  public PAN_RESOURCEINFO[] getResourceInfos() throws VueRemoteException
	  {
	    return (PAN_RESOURCEINFO[])execSimple("fileGetResourceInfoState");
	  }

	  public PAN_BOOKMARK[] getBookmarks() throws VueRemoteException
	  {
	    return (PAN_BOOKMARK[])execSimple("fileGetBookmarks");
	  }

	  public PAN_LINK[] getLinks() throws VueRemoteException
	  {
	    return (PAN_LINK[])execSimple("fileGetLinks");
	  }

	  public int[][] getSpreadSheetDimensions(PrintInfo printInfo) throws VueRemoteException
	  {
	    return (int[][])execCommand("fileGetSpreadSheetDimensions", new Object[] { printInfo });
	  }

	  public PAN_CtlSearchInfo search(PAN_CtlSearchInfo searchInfo) throws VueRemoteException
	  {
	    return (PAN_CtlSearchInfo)execCommand("fileSearch", new Object[] { searchInfo });
	  }

	  public String[] getStrings() throws VueRemoteException
	  {
	    return (String[])execSimple("fileGetStrings");
	  }

	  public byte[] getDrawingInfo(String name, PAN_CtlRange range) throws VueRemoteException
	  {
	    // The stored document bytes go with each call; on a clone they are null.
	    return (byte[])execCommand("fileGetDrawingInfo", new Object[] { this.documentData, name, range });
	  }

	  public PAN_Format[] getConvertFormats()
	    throws VueRemoteException
	  {
	    return (PAN_Format[])execSimple("fileGetConvertFormats");
	  }

	  public ObjectID convert(ConvertOptions options, TaskProgressListener listener) throws VueRemoteException
	  {
	    ObjectID objectId = null;
	    // PAN_RESOURCEINFO progress items are removed first; the first remaining ObjectID is
	    // returned, or null if none arrives.
	    Object[] results = filterResourceInfo(execTyped("fileConvert", new Object[] { options }, Object.class, listener));

	    if (results != null) {
	      for (int i = 0; i < results.length; i++) {
	        if ((results[i] instanceof ObjectID)) {
	          objectId = (ObjectID)results[i];
	          break;
	        }
	      }
	    }

	    return objectId;
	  }

	  /**
	   * Shorthand that fixes the first two flags to true and false.
	   */
	  public VueInputStream getMetafile(boolean flag) throws VueRemoteException {
	    return getMetafile(true, false, flag);
	  }

	  public VueInputStream getMetafile(boolean firstFlag, boolean secondFlag, boolean thirdFlag)
	    throws VueRemoteException
	  {
	    // The server answers with an ObjectID for the metafile, which is opened as a stream; a
	    // null ID gives a null stream.
	    ObjectID objectId = (ObjectID)execCommand("fileGetMetafile", new Object[] { new Boolean(firstFlag), new Boolean(secondFlag), new Boolean(thirdFlag) });

	    if (objectId != null)
	      return getRemoteStream(objectId);

	    return null;
	  }

	  public boolean canCreateMetafile() throws VueRemoteException
	  {
	    Boolean canCreate = (Boolean)execSimple("fileCanCreateMetafile");
	    return canCreate.booleanValue();
	  }

	  public Property getMarkupList(Boolean flag) throws VueRemoteException
	  {
	    return (Property)execCommand("fileMarkupGetList", new Object[] { flag });
	  }

	  public Property getMarkupListFromDMS(Boolean flag) throws VueRemoteException
	  {
	    return (Property)execCommand("fileMarkupGetListFromDMS", new Object[] { flag });
	  }

	  public boolean markupExists(Property property) throws VueRemoteException
	  {
	    // Unboxed directly, so a null reply throws NullPointerException.
	    return ((Boolean)execCommand("fileMarkupExists", new Object[] { property })).booleanValue();
	  }

	  public byte[] openMarkup(Property property) throws VueRemoteException
	  {
	    return (byte[])execCommand("fileMarkupOpen", new Object[] { property });
	  }

	  public Property saveMarkup(Property property, byte[] data, boolean flag) throws VueRemoteException
	  {
	    return (Property)execCommand("fileMarkupSave", new Object[] { property, data, new Boolean(flag) });
	  }

	  public byte[] convertMarkup(String markup, MarkupConvertOptions options) throws VueRemoteException
	  {
	    return (byte[])execCommand("fileConvertMarkup", new Object[] { markup, options });
	  }

	  public MarkupPolicy getMarkupPolicy(HashMap parameters) throws VueRemoteException
	  {
	    return (MarkupPolicy)execCommand("fileGetMarkupPolicy", new Object[] { parameters });
	  }

	  public Property[] getProperties(Property[] properties) throws VueRemoteException
	  {
	    return (Property[])execCommand("fileGetProperties", new Object[] { properties });
	  }

	  public Property[] getProperties(String[] names) throws VueRemoteException
	  {
	    return (Property[])execCommand("fileGetProperties", new Object[] { names });
	  }

	  public Property[] getPropertiesFromDMS(Property[] properties) throws VueRemoteException
	  {
	    return (Property[])execCommand("fileGetPropertiesFromDMS", new Object[] { properties });
	  }

	  public Property getProperty(String name)
	    throws VueRemoteException
	  {
	    return (Property)execCommand("fileGetProperty", new Object[] { name });
	  }

	  public Property getProperty(Property property) throws VueRemoteException
	  {
	    return (Property)execCommand("fileGetProperty", new Object[] { property });
	  }

	  public Object getPropertyObject(Property property) throws VueRemoteException
	  {
	    return execCommand("fileGetPropertyObject", new Object[] { property });
	  }

	  public void deletePropertyObject(Property property) throws VueRemoteException
	  {
	    execCommand("fileDeletePropertyObject", new Object[] { property });
	  }

	  public void deleteTempMarkups(Property[] properties) throws VueRemoteException
	  {
	    execCommand("fileDeleteTempMarkups", new Object[] { properties });
	  }

	  public void setProperties(Property[] properties) throws VueRemoteException
	  {
	    execCommand("fileSetProperties", new Object[] { properties });
	  }

	  public void setProperty(Property property) throws VueRemoteException
	  {
	    execCommand("fileSetProperty", new Object[] { property });
	  }

	  public byte[] get3DEntityDefinitions(int model, int option) throws VueRemoteException
	  {
	    return (byte[])execCommand("fileGet3DEntityDefinitions", new Object[] { new Integer(model), new Integer(option) });
	  }

	  public byte[] get3DTree(int model, int option) throws VueRemoteException
	  {
	    return (byte[])execCommand("fileGet3DTree", new Object[] { new Integer(model), new Integer(option) });
	  }

	  public ModelDataResponse get3DModelData(int model, ModelDataRequest[] requests, boolean firstFlag, boolean secondFlag, byte mode)
	    throws VueRemoteException
	  {
	    return (ModelDataResponse)execCommand("fileGet3DModelData", new Object[] { new Integer(model), requests, new Boolean(firstFlag), new Boolean(secondFlag), new Byte(mode) });
	  }

	  public PAN_CtlCompareFile compare3DModel(int model, PAN_CtlCompareFile compareFile, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    // Comparison is polled so progress reaches the listener; the last result must be the
	    // updated compare descriptor, and a delivered VueRemoteException is thrown.
	    Object[] results = execTyped("fileCompare3DModel", new Object[] { new Integer(model), compareFile }, Object.class, listener);

	    Object result = results != null ? results[(results.length - 1)] : null;
	    if ((result instanceof PAN_CtlCompareFile))
	      return (PAN_CtlCompareFile)result;
	    if ((result instanceof VueRemoteException)) {
	      throw ((VueRemoteException)result);
	    }
	    throw new VueRemoteException("Unexpected result: " + result);
	  }

	  public void endCompare(int model) throws VueRemoteException
	  {
	    execCommand("fileEndCompare", new Object[] { new Integer(model) });
	  }

	  public PAN_CtlImportFile import3DModel(int model, PAN_CtlImportFile importFile, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    // Same pattern as compare3DModel, with an import descriptor as the expected final result.
	    Object[] results = execTyped("fileImport3DModel", new Object[] { new Integer(model), importFile }, Object.class, listener);

	    Object result = results != null ? results[(results.length - 1)] : null;
	    if ((result instanceof PAN_CtlImportFile))
	      return (PAN_CtlImportFile)result;
	    if ((result instanceof VueRemoteException)) {
	      throw ((VueRemoteException)result);
	    }
	    throw new VueRemoteException("Unexpected result: " + result);
	  }

	  public byte[] get3DEntityAttributes(int[] entityIds) throws VueRemoteException
	  {
	    return (byte[])execCommand("fileGet3DEntityAttributes", new Object[] { entityIds });
	  }

	  public AttributeData get3DAttributeData(AttributeData data) throws VueRemoteException
	  {
	    return (AttributeData)execCommand("fileGet3DAttributeData", new Object[] { data });
	  }

	  public void show3DEntity(int model, Vue3DShowEntity[] entities) throws VueRemoteException
	  {
	    execCommand("fileShow3DEntity", new Object[] { new Integer(model), entities });
	  }

	  public void restore3DState(int model, int[] state) throws VueRemoteException
	  {
	    execCommand("fileRestore3DState", new Object[] { new Integer(model), state });
	  }

	  public void set3DState(int model, TreeModifier modifier) throws VueRemoteException
	  {
	    // Fire-and-forget: the model state change is not awaited.
	    startAsync("fileSet3DState", new Object[] { new Integer(model), modifier });
	  }

	  public double[] get3DModelViewTransform(int model) throws VueRemoteException
	  {
	    return (double[])execCommand("fileGet3DModelViewTransform", new Object[] { new Integer(model) });
	  }

	  public byte[] getEntityDefinitions() throws VueRemoteException {
	    return (byte[])execCommand("fileGetEntityDefinitions", (Object[])null);
	  }

	  public double getMinAcuteAngle(String name) throws VueRemoteException {
	    // The reply is unboxed from a Double; a null reply throws NullPointerException.
	    Double angle = (Double)execCommand("fileGetMinAcuteAngle", new Object[] { name });
	    return angle.doubleValue();
	  }

	  public EntityListData[] getEntityLists(EntityListData[] lists, int start, int end) throws VueRemoteException {
	    return (EntityListData[])execCommand("fileGetEntityLists", new Object[] { lists, new Integer(start), new Integer(end) });
	  }

	  public byte[] setHighlight(Vec2DShowEntity[] entities) throws VueRemoteException {
	    return (byte[])execCommand("fileSetHighlight", new Object[] { entities });
	  }

	  public void setEntityAttributes(String[] names, Hashtable[] attributes) throws VueRemoteException {
	    startAsync("fileSetEntityAttributes", new Object[] { names, attributes });
	  }

	  public Pan2DHitInfo getHits(PAN_Snap snap) throws VueRemoteException {
	    return (Pan2DHitInfo)execCommand("fileGetHits", new Object[] { snap });
	  }

	  public int[] getLinkHits(PAN_CtlRange range) throws VueRemoteException {
	    return (int[])execCommand("fileGetLinkHits", new Object[] { range });
	  }

	  public void releaseCachedData(int option) throws VueRemoteException {
	    execCommand("fileReleaseCachedData", new Object[] { new Integer(option) });
	  }

	  public DRCViolation[] getDRCViolationDetails(DRCViolation[] violations) throws VueRemoteException
	  {
	    return (DRCViolation[])execCommand("fileGetDRCViolationDetails", new Object[] { violations });
	  }

	  public DRCViolation[] getDesignRuleViolations(DRCRequest request, TaskProgressListener listener) throws VueRemoteException
	  {
	    // The result array is created with DRCViolation as its element type, so the cast holds
	    // whenever the polled path collected only violations.
	    return (DRCViolation[])execTyped("fileGetDesignRuleViolations", new Object[] { request }, DRCViolation.class, listener);
	  }

	  public byte[] getExtentsForEntityRange(String name, int start, int end) throws VueRemoteException
	  {
	    return (byte[])execCommand("fileGetExtentsForEntityRange", new Object[] { name, new Integer(start), new Integer(end) });
	  }

	  public int getPageForEntity(String key, String value) throws VueRemoteException
	  {
	    Integer page = (Integer)execCommand("fileGetPageForEntity", new Object[] { key, value });
	    return page.intValue();
	  }

	  public RasterData getRasterData(RasterData data) throws VueRemoteException
	  {
	    return (RasterData)execCommand("fileGetRasterData", new Object[] { data });
	  }

	  public BandListData[] getMetafileBandListData(BandListData[] bands, int start, int end) throws VueRemoteException
	  {
	    return (BandListData[])execCommand("fileGetMetafileBandListData", new Object[] { bands, new Integer(start), new Integer(end) });
	  }

	  public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance distance) throws VueRemoteException
	  {
	    return (Vec2DMinimumDistance)execCommand("fileGetMinimumDistance", new Object[] { distance });
	  }

	  public final PAN_CtlMinimumDistance get3DMinimumDistance(int model, PAN_CtlEntityHeader[] firstHeaders, PAN_CtlEntityHeader[] secondHeaders)
	    throws VueRemoteException
	  {
	    return (PAN_CtlMinimumDistance)execCommand("fileGet3DMinimumDistance", new Object[] { new Integer(model), firstHeaders, secondHeaders });
	  }

	  public final boolean processSymbolLibrary(SymbolLibraryRequest request, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    // Only the first Boolean is read; when nothing was collected the answer is false.
	    Boolean[] results = (Boolean[])execTyped("fileProcessSymbolLibrary", new Object[] { request }, Boolean.class, listener);

	    return results == null ? false : results[0].booleanValue();
	  }

	  public void cancelCurrentTask()
	    throws VueRemoteException
	  {
	    // Goes through execCommand, so it needs the document lock; the polling loop calls it while
	    // already holding that lock.
	    execCommand("cancelCurrentTask", (Object[])null);
	  }

	  /**
	   * Polls once without feedback and without taking the document lock.
	   */
	  public TaskResults fetchPartialResults()
	    throws VueRemoteException
	  {
	    return requestPartialResults(getDocId(), null);
	  }

	  /**
	   * The optional feedback is what the listener returned for the previous update, sent along
	   * with the next request.
	   */
	  private TaskResults requestPartialResults(DocID id, Object feedback)
	    throws VueRemoteException
	  {
	    Object[] args = { id, feedback };
	    return (TaskResults)getServerControl().exec(1, "getPartialResults", args);
	  }

	  public Object execLengthyTask(long first, long second)
	    throws VueRemoteException
	  {
	    // Unlike the setters, this returns the ChannelResponse from startAsync, so the caller can
	    // wait for the result.
	    return startAsync("execLengthyTask", new Object[] { new Long(first), new Long(second) });
	  }

	  public Vec3DCollision[] get3DCollisions(int model, PAN_CtlEntityHeader[] firstHeaders, PAN_CtlEntityHeader[] secondHeaders, double tolerance, boolean firstFlag, boolean secondFlag, TreeModifier modifier, TaskProgressListener listener)
	    throws VueRemoteException
	  {
	    // The two flags are passed as the shared Boolean constants; the collected results form a
	    // Vec3DCollision array.
	    return (Vec3DCollision[])execTyped("fileGet3DCollisions", new Object[] { new Integer(model), firstHeaders, secondHeaders, new Double(tolerance), firstFlag ? Boolean.TRUE : Boolean.FALSE, secondFlag ? Boolean.TRUE : Boolean.FALSE, modifier }, Vec3DCollision.class, listener);
	  }

	  public void simplifyModel(PAN_CtlReleaseData releaseData)
	    throws VueRemoteException
	  {
	    execCommand("fileSimplifyModel", new Object[] { releaseData });
	  }

	  /**
	   * Turns a server object ID into a readable stream; the lock is held only while the stream is
	   * obtained, not while it is read.
	   */
	  public VueInputStream getRemoteStream(ObjectID objectId) throws VueRemoteException {
	    synchronized (getDocExecLock2()) {
	      return getServerControl().getRemoteInputStream(objectId);
	    }
	  }

	  public Object[] getBomAttributes(boolean flag, TaskProgressListener listener) throws VueRemoteException {
	    return filterResourceInfo(execTyped("fileGetBomAttributes", new Object[] { new Boolean(flag) }, Object.class, listener));
	  }

	  /**
	   * Removes PAN_RESOURCEINFO progress entries and returns a new array; null stays null, and an
	   * input of only progress entries gives an empty array, not null.
	   */
	  private Object[] filterResourceInfo(Object[] results)
	  {
	    if (results != null) {
	      Vector filtered = new Vector();
	      for (int i = 0; i < results.length; i++) {
	        if (!(results[i] instanceof PAN_RESOURCEINFO)) {
	          filtered.addElement(results[i]);
	        }
	      }
	      results = new Object[filtered.size()];
	      filtered.copyInto(results);
	    }
	    return results;
	  }

	  public Object[] getBom(String[] names, boolean flag, TaskProgressListener listener) throws VueRemoteException
	  {
	    return filterResourceInfo(execTyped("fileGetBom", new Object[] { names, new Boolean(flag) }, Object.class, listener));
	  }

	  public VueInputStream createPackageFile(MobilePackOptions options)
	    throws VueRemoteException
	  {
	    VueInputStream stream = null;
	    // A null ObjectID reply means no package was produced, and the method returns null.
	    ObjectID objectId = (ObjectID)execCommand("fileCreatePackageFile", new Object[] { options });
	    if (objectId != null)
	      stream = getRemoteStream(objectId);
	    return stream;
	  }

	  public VueInputStream getPackageFile()
	    throws VueRemoteException
	  {
	    VueInputStream stream = null;
	    // Same pattern as createPackageFile: an ObjectID reply is opened as a stream, and null
	    // gives null.
	    ObjectID objectId = (ObjectID)execCommand("fileGetPackageFile", (Object[])null);
	    if (objectId != null)
	      stream = getRemoteStream(objectId);
	    return stream;
	  }

	  public MobilePackSyncOptions updatePackageFile(MobilePackSyncOptions options) throws VueRemoteException
	  {
	    return (MobilePackSyncOptions)execCommand("fileUpdatePackageFile", new Object[] { options });
	  }

	  public MobilePackSyncOptions syncPackageFile(MobilePackSyncOptions options) throws VueRemoteException
	  {
	    return (MobilePackSyncOptions)execCommand("fileSyncPackageFile", new Object[] { options });
	  }

	  public boolean isPrintingUsesDIB() throws VueRemoteException
	  {
	    // Unboxed directly, so a null reply throws NullPointerException.
	    Boolean usesDib = (Boolean)execSimple("fileIsPrintingUsesDIB");
	    return usesDib.booleanValue();
	  }

	  public PAN_Configuration get3DConfiguration() throws VueRemoteException
	  {
	    PAN_Configuration configuration = (PAN_Configuration)execSimple("fileGet3DConfiguration");
	    return configuration;
	  }

	  public ServerFontMetrics[] getFontMetrics(int[] fontIds) throws VueRemoteException
	  {
	    return (ServerFontMetrics[])execCommand("fileGetFontMetrics", new Object[] { fontIds });
	  }
}
