package com.melsanor.model;

import com.melsanor.core.AttributeData;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.strategy.StrategyListener;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.util.BytesProvider;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;
import com.melsanor.util.NativeLibraryLoader;
import com.melsanor.util.Pausable;
import com.melsanor.util.TempFileUtil;
import com.melsanor.vuebean.ImportedFile;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueconnection.VueInputStream;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * A page loader for loading streaming 3D
 */
public class Streaming3DLoader extends BasePageLoader implements StrategyListener, Pausable {

  // set when a clone of the model had to be created
  private boolean          m_bCloneCreated         = false;

  /**
   * The 3D page model created by init().
   */
  private Vue3DPage        m_model                 = null;

  // Streaming specific variables
  private final IntHashtable          m_groups                = new IntHashtable();

  private final ItemQueue             m_queue                 = new ItemQueue();

  private final ArrayList             m_pending               = new ArrayList();

  public final IntHashtable           m_attrRequests          = new IntHashtable();

  private static boolean              m_glInitialized         = false;

  private final boolean               bProgress               = true;

  private final boolean               bCache3D                = true;

  private final byte                  nResolutionLevel        = 12;

  private boolean                     bStarted                = true;

  private int                         m_nErrors               = 0;

  private int                         m_nRequestsProcessed    = 0;

  private boolean                     m_bFirstLoad            = true;

  /**
   * The <code>Streaming3DLoader</code> constructor.
   *
   * @param page the owning page object.
   */
  public Streaming3DLoader(final DocumentPage page) {

    super(page);
  }

  /**
   * @see BasePageLoader#setFormat
   */
  @Override
  public void setFormat(final String formatString) { // unused.
  }

  /**
   * Get format of the file to be loaded.
   *
   * @return the format of the file.
   */
  @Override
  public String getFormat() {
    return "Streaming3D"; //$NON-NLS-1$
  }

  /**
   * Convenience delegation method for CLIENT_IDLE property.
   *
   * @param newValue the new state.
   * @param oldValue the old state.
   * @see com.melsanor.vuebean.VueBean#setState
   */
  private void setViewState(final String newValue, final String oldValue) {

    if (getVueBean() != null) {
      getVueBean().setState(newValue, oldValue);
    }
  }

  /**
   * Initialize the Streaming 3D page loader.
   *
   * @return the Vue3DPage
   */
  @Override
  public synchronized Layer init() throws IOException, VueRemoteException, InterruptedException {

    checkState();

    // Make sure we have JOGL and JAWT libraries for the installed
    // OS and JAVA
    if (!initOpenGLLibrary()) {
      throw new IllegalStateException("Failed to load OpenGL libray, 3D support is disabled"); //$NON-NLS-1$
    }

    Messages.msg("Initialized OpenGL libs"); //$NON-NLS-1$

    if (!getDocumentContext().hasSourceDocument()) {
      // Retrieve the base document state for its model
      final String[] states = { "fileGetViewportsState", "fileGetXRefsState", "fileGetBlocksNames",
          "fileGetLinks", "fileGet3DConfiguration" };
      getPage().getFilters().enableFileModes(states, false);
      checkState();

      if (!getDocumentContext().getDocID().isMockup()) {
        // Download the entity definitions
        final byte[] entityDefs = downloadEntityDefinition();
        checkState();

        // Create a local page
        m_model = new Vue3DPage(this);
        // Definitions must load before the tree, since the tree uses the page ID from the
        // definitions.
        m_model.loadFromBytes(entityDefs, m_model.getID());

        // Retrieve the entity instances tree
        final byte[] tree = downloadTree();

        final String[] states2 = { "fileGetViewsNames" };
        getPage().getFilters().enableFileModes(states2, false);
        checkState();
        m_model.loadModelWithProperties(tree, getDocumentContext().getProperties());

        m_model.start();

        // Pass the client area to the model if it is known
        final Rectangle bounds = getVueBean().getClientRect();
        if (bounds != null) {
          m_model.setClientRect(bounds);
        }

        // This listener is only registered for non-mockup, non-root documents with a streaming
        // model.
        getStreamingStrategy().addListener(this);
      } else {
        // this is mockup
        m_model = new Vue3DPage(this);
      }
    } else {
      // use the model of the cached page for this loader's link index,
      // loading that page if it is not cached yet
      final int linkID = getPage().getPageIndex();
      final Document2 pageCacheCancel = getDocumentContext().getSourceDocument();

      if (pageCacheCancel.getPage(linkID) == null) {
        try {
          // The clone flag is set before the load is tried, so it stays true even when loading
          // fails. If the page is still missing afterwards, m_model stays null.
          m_bCloneCreated = true;
          pageCacheCancel.loadPage(linkID);
        } catch (final Exception e) {
          Messages.debugMsg("Failed to create the model clone!"); //$NON-NLS-1$
        }
      }
      if (pageCacheCancel.getPage(linkID) != null) {
        m_model = new Vue3DPage(this, (Vue3DPage) pageCacheCancel.getPage(linkID).getPageModel());
      }
    }
    return m_model;
  }

  /**
   * Download the entity definition into a byte array.
   *
   * @return a byte array of the entity definition
   * @throws VueRemoteException if there is a communication difficulty
   */
  private byte[] downloadEntityDefinition() throws VueRemoteException {
    final long nStartTime = System.currentTimeMillis();

    final byte[] defData = getViewContext().get3DEntityDefinitions(getPage().getPageIndex(), 0);
    final long nTotalTime = System.currentTimeMillis() - nStartTime;
    final int nDefSize = defData != null ? defData.length : 0;
    Messages.msg("Downloaded 3d entity definition : " + nDefSize + " bytes in " + nTotalTime + " ms."); //$NON-NLS-1$

    return defData;
  }

  /**
   * Download the entity tree into a byte array.
   *
   * @return a byte array of the entity tree
   * @throws VueRemoteException if there is a communication difficulty
   */
  private byte[] downloadTree() throws VueRemoteException {
    final long nStartTime = System.currentTimeMillis();

    final byte[] treeData = getViewContext().get3DTree(getPage().getPageIndex(), 0);
    final long nTotalTime = System.currentTimeMillis() - nStartTime;
    final int nTreeSize = treeData != null ? treeData.length : 0;
    Messages.msg("Downloaded 3d tree : " + nTreeSize + " bytes in " + nTotalTime + " ms."); //$NON-NLS-1$

    return treeData;
  }

  /**
   * Load the model data
   *
   * @param ro RenderOptions
   * @param oState1 the first state
   * @return The objects representing the model data
   * @throws VueRemoteException
   */
  @Override
  public Object load(final RenderOptions ro, final Object oState1) throws VueRemoteException, InterruptedException {

    checkState();

    setViewState("CLIENT_IDLE", "STATE_LOADING");

    // Only Boolean.TRUE in oState1 makes collection blocking. A null result from collectRequests
    // means attribute requests are waiting, so attributes are loaded instead of geometry.
    ModelDataRequest[] requests = collectRequests(new Boolean(true).equals(oState1));

    if (requests == null) {
      final AttributeData data = loadAttributes();
      if (data != null) {
        return data;
      }
      return null;
    }

    // This length-zero case is only reached when blocking and nothing could be drained, for
    // example because memory ran short.
    if (requests.length == 0) {
      return new Object[0];
    }

    if (Messages.getDebugLevel() >= 10) {
      for (int i = 0; i < requests.length; ++i) {
        Messages.debugMsg(10, "Model data request[" + i + "]=" + requests[i]);
      }
    }

    final long nStartTime = System.currentTimeMillis();
    Object[] modelData = null;
    setViewState("STATE_LOADING", null);

    try {
      // The whole batch is routed by its first request's document and page, so every request in it
      // is assumed to belong to the same document.
      final DocumentControl documentControl = getModelForRequest(requests[0]);

      final ModelDataResponse res = documentControl.get3DModelData(getPageIndexForRequest(requests[0]), requests, true,
          bCache3D, nResolutionLevel);

      if (res != null) {
        modelData = getModelData(documentControl, res);
        final int numRequestsSucceed = res.getNumProcessedRequests();
        m_nRequestsProcessed += numRequestsSucceed;
        // The server may process only a prefix of the batch. Requests from numRequestsSucceed
        // onward go back into m_pending, in order, so the next collectRequests sends them first.
        // The returned array is trimmed to the requests that were answered.
        if (requests.length > numRequestsSucceed) {
          for (int i = numRequestsSucceed; i < requests.length; i++) {
            m_pending.add(requests[i]);
          }
          final ModelDataRequest[] requestsSucceed = new ModelDataRequest[numRequestsSucceed];
          System.arraycopy(requests, 0, requestsSucceed, 0, numRequestsSucceed);
          requests = requestsSucceed;
        }
      }
    } catch (Throwable e2) {
      // The remote wrapper is unwrapped so that an OutOfMemoryError raised inside the remote call
      // is still recognised. Any other failure is logged and its requests go back to the front of
      // m_pending, leaving modelData null.
      if (e2 instanceof VueRemoteException) {
        e2 = ((VueRemoteException) e2).getDetail();
      }
      if (e2 instanceof OutOfMemoryError) {
        notifyOutOfMemory();
      } else {
        Messages.debugMsg("3D model data request failed: " + e2); //$NON-NLS-1$
        for (int i = 0; i < requests.length; i++) {
          m_pending.add(i, requests[i]);
        }
      }
    } finally {
      setViewState("CLIENT_IDLE", "STATE_LOADING");
    }

    // update strategy manager's bandwidth used
    final long nTotalTime = (System.currentTimeMillis() - nStartTime);
    try {
      if (modelData != null && ((Integer) modelData[1]).intValue() > 0) {
        // The first element of modelData is the payload and the second its byte length. Bandwidth
        // is that length divided by 16 over the elapsed seconds, with 1 ms added so a zero elapsed
        // time cannot divide by zero. For example, 160000 bytes in 999 ms gives 160000 / 16 / 1.0
        // = 10000. The stored bandwidth is only ever raised here, never lowered.
        final int bandwidth = (int) (((Integer) modelData[1]).intValue() / 16.0 / ((nTotalTime + 1) * 0.001));
        if (bandwidth > getStreamingStrategy().getSettings2().getLodOverride()) {
          getStreamingStrategy().getSettings2().setLodOverride(bandwidth);
        }
      }
    } catch (final Exception e) {
      Messages.msg("Exception while adding bandwidth info ", e);
    }

    if (modelData != null) {
      Messages.debugMsg("3D data loader downloaded " + ((Integer) modelData[1]).intValue() //$NON-NLS-1$
          + " bytes in " + nTotalTime + " ms."); //$NON-NLS-1$
    } else {
      // Pause the load
      Messages.debugMsg("Null data stream from server !!");
      synchronized (this) {
        this.wait(1000);
      }
    }

    // When modelData is null, the one-second wait has ended: a blocking load gets an empty result,
    // so its load loop goes on and sends the requests put back into m_pending again; any other
    // load gets null, which ends its loop.
    if (modelData == null) {
      return new Boolean(true).equals(oState1) ? new Object[0] : null;
    }
    return new Object[] { requests, modelData[0] };
  }

  /**
   * Given a model data response, get the model data (writing to a temp file if the remote object id
   * is not null)
   *
   * @return Object[] array containing the model data as byte array or file path, and the data
   *         length.
   * @throws VueRemoteException
   */
  public Object[] getModelData(final DocumentControl documentControl, final ModelDataResponse res)
      throws VueRemoteException, IOException {
    final ObjectID remoteObjectID = res.getRemoteObjectID();
    if (remoteObjectID == null) {
      final byte[] tmp = res.getModelData();
      final int iLen = tmp != null ? tmp.length : 0;
      return (new Object[] { tmp, new Integer(iLen) });
    } else {
      byte[] modelData = null;
      final VueInputStream vueIS = documentControl.getRemoteStream(remoteObjectID);
      int len = 0;
      FileOutputStream fos = null;
      final String tempFileName = TempFileUtil.createTempFileName();
      if (tempFileName != null) {
        final File file = new File(tempFileName);
        file.deleteOnExit();
        try {
          fos = new FileOutputStream(file);
        } catch (final IOException e) {
          Messages.error("Failed to create file output stream for " + tempFileName, e);
        }
      }
      if (fos == null) {
        modelData = new byte[(int) vueIS.length()];
      }
      try {
        final int iChunk = 1024 * 1024;

        byte[] tmp = vueIS.read(iChunk);
        while (tmp != null && tmp.length > 0) {
          if (fos != null) {
            fos.write(tmp);
          } else {
            System.arraycopy(tmp, 0, modelData, len, tmp.length);
          }
          len += tmp.length;
          tmp = vueIS.read(iChunk);
        }
      } finally {
        vueIS.close();
        if (fos != null) {
          fos.close();
        }
      }
      if (fos != null) {
        return (new Object[] { tempFileName, new Integer(len) });
      }
      return (new Object[] { modelData, new Integer(len) });
    }

  }

  /**
   * Suspend this loader
   */
  @Override
  public void suspend() { // not used
  }

  /**
   * Resume this loader.
   */
  @Override
  public void resume() {
    final StrategyManager sm = getStreamingStrategy();
    if (sm != null) {
      sm.resume();
    }
  }

  /**
   * Interrupt the loading
   */
  @Override
  public void interrupt() {
    final StrategyManager sm = getStreamingStrategy();
    if (sm != null) {
      sm.stop();
    }

    synchronized (getRequestQueue()) {
      getRequestQueue().notifyAll();
    }
  }

  /**
   * This method throws an InterruptedException if the user interrupted the page loading.
   *
   * @throws InterruptedException if the page loading was interrupted.
   */
  @Override
  public void checkState() throws InterruptedException {
    getPage().checkCancelled();
  }

  /**
   * Event signalling that a new stream view was set in the strategy manager.
   */
  @Override
  public void onStrategyApplied() {

    if (!getVueBean().getProfile().getBoolean("Options", "GlobalProgress", false)) {
      return;
    }

    // With bProgress set to true, the minimum of 20% below is never applied.
    int percent = getStreamingStrategy() == null ? 0 : getStreamingStrategy().getTree().getCompletionPercent(bProgress);

    if (percent > 0 && !bProgress) {
      percent = Math.max(percent, 20);
    }

    setProgress(Math.min(percent, 100));
  }

  /**
   * This method is used to set the value of the streaming progress. It sends a VueEvent with the
   * progress info
   *
   * @param value int
   */
  private void setProgress(final int value) {

    getVueBean().notifyVueEvent(1, 9, new Integer(value));
  }

  /**
   * This method is used to return the Streaming strategy
   *
   * @return StrategyManager
   */
  private StrategyManager getStreamingStrategy() {

    return m_model.getStrategies();
  }

  /**
   * This method is used to return the item queue
   *
   * @return ItemQueue
   */
  ItemQueue getRequestQueue() {
    return m_queue;
  }

  /**
   * This method is used to return the group enumertion
   *
   * @return enum
   */
  Enumeration getGroupEnumeration() {
    return m_groups.elements();
  }

  /**
   * This method is used to get the group of the geometry, creating it if needed
   *
   * @return QueueItem - the group of the geometry
   */
  QueueItem getGeometryGroup(final GeometryEntity geom) {
    if (geom == null) {
      throw new IllegalArgumentException("Geometry must not be null");
    }

    QueueItem item = null;

    // One QueueItem exists per geometry type code. The map is locked so that concurrent callers
    // cannot create two items for the same type code.
    synchronized (m_groups) {
      item = (QueueItem) m_groups.get(geom.getTypeCode());

      if (item == null) {
        final int smallEdgeID = m_model.getLocalEdgeId(geom.getTypeCode());

        item = new QueueItem(geom, smallEdgeID);
        m_groups.put(geom.getTypeCode(), item);
      }
    }

    return item;
  }

  /**
   * Wait for the group ,takes out next geom group from ItemQueue
   *
   * @param bBlock boolean
   * @return QueueItem
   * @exception InterruptedException
   */
  private QueueItem waitForGroup(final boolean bBlock, final int m_startGroupIndex) throws InterruptedException {

    if (getRequestQueue().isEmpty()) {
      return null;
    }

    // We have groups in queue
    QueueItem nextGroup = getRequestQueue().takeByType(m_startGroupIndex);
    // Blocking waits require the caller to hold the queue monitor, which collectRequests does.
    // After a wakeup, any group is taken, not only one from the start index.
    while (nextGroup == null && bBlock) {
      checkState();

      // Set the progress to 100%
      setProgress(100);

      getRequestQueue().wait();
      nextGroup = getRequestQueue().takeNext();

      if (nextGroup != null) {
        setProgress(-50);
      }
    }

    return nextGroup;
  }

  /**
   * This method is used to collect all the requests
   *
   * @param bBlock boolean
   * @return ModelDataRequest[] array of ModelDataRequests
   */
  private ModelDataRequest[] collectRequests(final boolean bBlock) throws InterruptedException {

    QueueItem nextGroup = null;

    int m_startGroupIndex = -1;
    int totalResolution = 0;
    int estimate = 0;
    int m_nResDelta = 0;

    // Requests left over from a partial server response are counted first. Their resolution deltas
    // reduce the node budget, and the first one's group offset sets where takeByType starts, so
    // the interrupted batch resumes in the same place.
    for (int i = 0; i < m_pending.size(); i++) {
      final ModelDataRequest request = (ModelDataRequest) m_pending.get(i);
      m_nResDelta = request.getResolutionDelta();
      totalResolution += m_nResDelta;
      if (i == 0) {
        m_startGroupIndex = request.getGroupIDOffset();
      }
    }

    synchronized (getRequestQueue()) {
      do {

        // While leftover requests exist, the loop never waits on the queue and goes straight to
        // topping up the batch.
        if (totalResolution > 0) {
          checkState();
        } else {
          // Wait for the next group in queue
          checkState();
          if (getRequestQueue().isEmpty()) {

            final boolean bNoAttrRequests = m_attrRequests.isEmpty();

            // Attribute requests take precedence over geometry. Returning null makes load() call
            // loadAttributes(). The same check is repeated after the wait because
            // addAttributeRequest is what notifies the queue.
            if (!bNoAttrRequests) {
              return null;
            }

            if (bBlock) {

              setProgress(100);

              // Log the status once after the initial load
              if (m_nRequestsProcessed > 0 && bStarted) {
                bStarted = false;
                final long startDelay = System.currentTimeMillis() - getDocumentContext().getStartTime();
                final StringBuffer buffer = new StringBuffer("Streaming status: ");
                buffer.append("\n\tFile: " + getDocumentContext().getFileName());
                buffer.append("\n\tNum requests: " + m_nRequestsProcessed);
                buffer.append("\n\tInitial load time: " + startDelay);
                Messages.msg(buffer.toString());
              }

              getRequestQueue().wait();
            }

            if (!m_attrRequests.isEmpty()) {
              return null;
            }
          }
        }

        final StrategyManager sm = getStreamingStrategy();

        if (sm == null) {
          return null;
        }

        // A stop() from interrupt() turns a blocking collection into InterruptedException, rather
        // than letting it wait forever.
        if (bBlock && sm.isStopped()) {
          throw new InterruptedException("3D loading interrupted");
        }

        setProgress(-50);

        final int maxNodes = sm.getNodeBudget();

        // Groups are added until the summed estimates reach the strategy's node budget. Each
        // estimate may overshoot the budget by at most one group.
        while (totalResolution < maxNodes) {

          nextGroup = waitForGroup(bBlock, m_startGroupIndex);

          if (nextGroup == null) {
            break;
          }
          if (!nextGroup.isActive()) {
            continue;
          }

          if (m_startGroupIndex == -1) {
            m_startGroupIndex = nextGroup.getSpan();
          }

          synchronized (nextGroup) {
            final GeometryEntity geom = nextGroup.getShape();
            final double currentResolution = nextGroup.getExtent();

            // The delta is the resolution gained since the last request, clamped at 0. For
            // example, an extent of 37.9 with an offset of 30 gives (int) 7.9 = 7.
            m_nResDelta = (int) (currentResolution - nextGroup.getOffset());
            if (m_nResDelta < 0) {
              m_nResDelta = 0;
            }

            final byte nFlags = nextGroup.getAllFlags();
            // Flag 2 marks a property request and flag 4 an attribute or markup request, as queued
            // by addPropertiesRequest. A group with neither flag and no new resolution is dropped
            // instead of being requested.
            final boolean bRemove = (nFlags & 2) == 0
                && (nFlags & 4) == 0;
            // if both flags are unset then reset the group
            if (m_nResDelta <= 0 && bRemove) {
              nextGroup.reset();
              continue;
            }

            ModelDataRequest request = null;
            GeomCounts counts = null;
            if (geom instanceof GeomSurface) {
              counts = ((GeomSurface) geom).getCounts();
            }
            if (counts != null) {
              final int maxCount = counts.getLoopCount();
              final int index = counts.getCountIndex((int) currentResolution);

              // For surfaces, the request is by loop index. If the index is already at or past the
              // loop count, nothing remains to fetch unless property or attribute flags need data.
              if (maxCount <= index && bRemove) {
                nextGroup.reset();
                continue;
              }

              request = new ModelDataRequest(nextGroup.getFlags(), nextGroup.getShapeId(),
                  getGroupIndex(nextGroup), maxCount, index);
            } else {
              request = new ModelDataRequest(nextGroup.getFlags(), nextGroup.getShapeId(),
                  getGroupIndex(nextGroup), m_nResDelta);
            }
            request.setCompound(nextGroup.isShape3D());
            m_pending.add(request);
            // Marking the group busy and recording the current extent as its new offset keeps the
            // next delta relative to what has been requested. updateRequestStates clears the busy
            // flag once the server answers.
            nextGroup.setBusy(true);
            nextGroup.reset();
            nextGroup.setOffset(currentResolution);

            // Calculate the estimate
            estimate = m_nResDelta;
            // The estimate is what counts against the node budget and the memory check in
            // drainRequests, not the raw delta. Flag 8 fixes the base at 10. Flag 4 adds 30% of
            // the point count, or of the resolution, with 100 used when the resolution is 0 or
            // less.
            if ((nFlags & 8) != 0) {
              estimate = 10;
            }
            if ((nFlags & 4) != 0) {
              if (counts != null) {
                estimate += (counts.getPointCount() * 0.3);
              } else {
                estimate += currentResolution > 0 ? currentResolution * 0.3 : 100;
              }
            }
            totalResolution += estimate;
            request.setResolutionDelta(estimate);
          }

          // The very first load sends a single group so that something shows quickly, ignoring the
          // node budget.
          if (m_bFirstLoad) {
            m_bFirstLoad = false;
            break;
          }
        }
      }
      while (bBlock && m_pending.size() < 1);
    }

    return drainRequests(m_pending, bBlock);
  }

  /**
   * This method is used to drain the pending requests
   *
   * @return ModelDataRequest[] array of ModelDataRequests
   */
  private ModelDataRequest[] drainRequests(final ArrayList vector, final boolean bBlock) throws InterruptedException {

    // Ten MiB are held back, and each request is costed at 64 bytes per unit of resolution delta.
    // Draining stops at the first request that does not fit. A request still goes through when
    // memory is short but positive and its start resolution level is -1. For example, with 1 MiB
    // left, a delta of 20000 costs 1280000 bytes and stops the drain if its start level is not -1.
    long nAvailMemory = MemoryDisplaySettings.getAvailableMemory() - 10 * 1024 * 1024;
    final ArrayList requests = new ArrayList();
    // This iterates over m_pending rather than the parameter. Requests that are not taken stay
    // pending for the next load.
    final Iterator iterator = m_pending.iterator();
    while (iterator.hasNext()) {
      final ModelDataRequest request = (ModelDataRequest) iterator.next();
      final long nElementDataSize = 64 * request.getResolutionDelta();
      if (nAvailMemory <= nElementDataSize
          && (nAvailMemory <= 0 || request.getStartResolutionLevel() != -1)) {
        break; // Break adding to Requests
      }
      else {
        nAvailMemory -= nElementDataSize;
        requests.add(request);
        iterator.remove();
      }
    }
    ModelDataRequest[] pending = null;

    if (requests.size() > 0) {
      pending = new ModelDataRequest[requests.size()];
      requests.toArray(pending);
      requests.clear();
    } else if (bBlock) {
      pending = new ModelDataRequest[0];
    }
    return pending;

  }

  /**
   * This method is used to go through the groups and deactivate them.
   *
   * @param deactivated Vector
   */
  private void updateGroups(final Vector deactivated) {
    for (int i = 0; deactivated != null && i < deactivated.size(); i++) {
      getGeometryGroup((GeometryEntity) deactivated.elementAt(i)).deactivate();
    }
  }

  /**
   * This method is used to request the property attributes
   *
   * @param entArray VueEntity - properties are requested for the entities in this array
   */
  public final void addPropertiesRequest(final VueEntity[] entArray) {
    if (entArray == null) {
      return;
    }
    synchronized (getRequestQueue()) {
      final Vector propertiesRequests = new Vector();
      // Get properties.
      for (int i = 0; i < entArray.length; i++) {
        // Only entities with a type above 6 get property requests (flag 2). Every entity gets an
        // attribute request (flag 4).
        if (entArray[i].getType() > 6) {
          propertiesRequests.addElement(entArray[i]);
        }
      }
      if (propertiesRequests.size() > 0) {
        final VueEntity[] propertiesArray = new VueEntity[propertiesRequests.size()];
        propertiesRequests.copyInto(propertiesArray);
        queueEntityRequests(propertiesArray, (byte) 2);
      }

      queueEntityRequests(entArray, (byte) 4);

    }
  }

  public final void addAttributeRequest(final int groupID, final int[] attrIDArray) {
    synchronized (getRequestQueue()) {
      ArrayList vec = (ArrayList) m_attrRequests.get(groupID);
      if (vec == null) {
        vec = new ArrayList();
        m_attrRequests.put(groupID, vec);
      }

      // Duplicate attribute IDs are ignored. notify(), rather than notifyAll(), wakes a single
      // loader thread that is waiting in collectRequests.
      for (int i = 0; i < attrIDArray.length; i++) {
        final Integer attrID = new Integer(attrIDArray[i]);
        if (!vec.contains(attrID)) {
          vec.add(attrID);
        }
      }
      getRequestQueue().notify();
    }
  }

  private AttributeData loadAttributes() throws VueRemoteException {
    AttributeData data = null;

    int[] attrIDs = null;

    int mappedGroupID = -1;
    synchronized (getRequestQueue()) {
      for (final IntIterator iterator = m_attrRequests.keyIterator(); iterator.hasNext();) {
        final int groupID = iterator.next();
        // Only one group's attributes are fetched per call, at most 2000 IDs, taken from the front
        // of that group's list. The others wait for later loads.
        if (mappedGroupID == -1 || mappedGroupID == groupID) {
          mappedGroupID = groupID;
          final ArrayList subVector = (ArrayList) m_attrRequests.get(mappedGroupID);
          final int noOfElements = subVector.size();
          int maxAllowedRequestAtATime = 2000;
          if (maxAllowedRequestAtATime > noOfElements) {
            maxAllowedRequestAtATime = noOfElements;
          }
          attrIDs = new int[maxAllowedRequestAtATime];
          for (int i = 0; i < maxAllowedRequestAtATime; i++) {
            attrIDs[i] = m_model.getLocalVertexId(((Integer) subVector.get(i)));
          }
          break;
        }
      }
    }

    if (attrIDs == null || attrIDs.length == 0) {
      return null;
    }
    data = new AttributeData(attrIDs);
    data.setRootID(0);

    final Document2 doc = getDocumentForGroup(mappedGroupID);
    final AttributeData attrData = doc.getDocumentControl().get3DAttributeData(data);
    if (attrData != null) {
      synchronized (getRequestQueue()) {
        final int[] succeedAttrIDs = attrData.getLoadedAttributeSets();
        if (succeedAttrIDs != null) {
          attrData.setRootID(mappedGroupID);
          attrData.setAttrSetIDOffset(m_model.getLocalLoopId(mappedGroupID));
          final ArrayList subVector = (ArrayList) m_attrRequests.get(mappedGroupID);

          for (int i = 0; i < succeedAttrIDs.length; i++) {
            // A returned -1 means the whole group was satisfied, so its list is cleared. Other
            // returned IDs are local and get the group's offset added back to match the stored
            // IDs. A group whose list is empty is removed, so the next call picks another group.
            if (succeedAttrIDs[i] == -1) {
              subVector.clear();
            } else {
              subVector.remove(new Integer(succeedAttrIDs[i] + attrData.getAttrSetIDOffset()));
            }
          }

          if (subVector.size() == 0) {
            m_attrRequests.remove(mappedGroupID);
          }
        }
      }
    }
    return attrData;
  }

  /**
   * This method is used to queue the geometry groups of the given entities and their children for
   * the given request flags
   */
  private void queueEntityRequests(final VueEntity[] array, final byte flags) {

    for (int i = 0; array != null && i < array.length; i++) {
      QueueItem item = null;
      final VueEntity entity = array[i];

      GeometryEntity geom = entity.getGeometry();
      // Entities of a type above 6 without their own geometry use the parent's geometry. That
      // parent is assumed to be non-null.
      if (geom == null && entity.getType() > 6) {
        geom = entity.getParent().getGeometry();
      }

      if (geom != null) {

        item = getGeometryGroup(geom);
        GeomCurve style = geom.getStyle();
        Evaluator markup = geom.getMarkup();
        // A group is queued at most once per flag. The flag is only added when the matching style
        // or markup is valid, and Integer.MAX_VALUE priority puts it ahead of plain geometry.
        if (item != null && (item.getAllFlags() & flags) == 0) {
          if (flags == 2 && style != null && style.isValid() || flags == 4 && markup != null && markup.isValid()) {
            item.addFlags(flags);
            item.setPriority(Integer.MAX_VALUE);
            // Geometry with a sub-type count of 4 also gets flag 1.
            if (geom.getSubTypeCount() == 4
                && (item.getAllFlags() & 1) == 0) {
              item.addFlags((byte) 1);
            }

            getRequestQueue().push(item);
          }
        }
      }

      final VueEntity[] children = entity.getChildren();
      queueEntityRequests(children, flags);

    }

  }

  /**
   * This method is used to update the request states of the ModelDataRequests that were processes
   */
  public void updateRequestStates(final ModelDataRequest[] requests, final Vector deactivated) {
    synchronized (getRequestQueue()) {
      for (int i = 0; i < requests.length; ++i) {
        final int groupID = requests[i].getGroupID();

        final QueueItem group = (QueueItem) m_groups.get(groupID);
        if (group != null) {
          group.setBusy(false);

          // Groups with flag 1 or 8 get their rank raised each time they are answered.
          if ((group.getAllFlags() & 9) != 0) {
            group.setRank(group.getRank() + 1);
          }
        }
      }

      // Update deactivated groups
      updateGroups(deactivated);

      // Waiting collectors are woken only when there is work, which avoids needless wake-ups on an
      // empty queue.
      if (!getRequestQueue().isEmpty()) {
        getRequestQueue().notifyAll();
      }
    }
  }

  /**
   * This method is used to get the geometry resolution
   *
   * @param geom the geometry entity
   * @return int
   */
  private int getGeometryResolution(final GeometryEntity geom) {
    if (geom == null) {
      return 0;
    }

    if (geom instanceof GeomSurface) {
      return ((GeomSurface) geom).getCountA();
    }

    return geom.getLevel();
  }

  /**
   * Get the property attributes of a {@link VueEntity}
   *
   * @param attrIDs an array of attribute ids
   * @return byte[] property attributes
   * @throws VueRemoteException
   */
  public byte[] get3DEntityAttributes(final int[] attrIDs) throws VueRemoteException {
    byte[] propData = null;
    try {
      propData = getViewContext().get3DEntityAttributes(attrIDs);
    } catch (final VueRemoteException vex) {
      getVueBean().getController().notifyAndRestoreDoc(vex);
      throw vex;
    }

    return propData;
  }

  /**
   * Retrieve the entity definition data into a byte array.
   *
   * @return a byte array of the entity definition
   * @throws VueRemoteException if there is an error communicating with the server.
   */
  public byte[] getEntityDefinitionsData() throws VueRemoteException {

    byte[] data = null;
    try {
      data = getViewContext().getEntityDefinitions();
    } catch (final VueRemoteException vex) {
      getVueBean().getController().notifyAndRestoreDoc(vex);
      throw vex;
    }

    return data;
  }

  public static boolean isOpenGLInitialized() {
    return m_glInitialized;
  }

  /**
   * Initialize open gl library
   */
  public boolean initOpenGLLibrary() {
    // The class-wide lock and static flag make the native libraries load once per JVM. A failed
    // attempt leaves the flag false, so the next call tries again.
    synchronized (getClass()) {
      if (m_glInitialized) {
        return true;
      }

      final String osName = System.getProperty("os.name");
      final String osArchitecture = System.getProperty("os.arch");
      Messages.debugMsg("Initialize OpenGL libs for OS: " + osName + " " + "" + ", architecture: " //$NON-NLS-1$
          + osArchitecture);
      final BytesProvider provider = new BytesProvider() {
        @Override
        public byte[] getBytes() {
          try {
            return getVueBean().getServerControl().fileGetOpenGLLibrary(osName,
                "", osArchitecture, "");
          } catch (final Exception e1) {
            Messages.error("Unable to doanload JOGL library", e1);
            return null;
          }
        }
      };

      try {
        // The class loading runs on the event dispatch thread, directly if already there and
        // otherwise through invokeAndWait.
        if (GUIFactory.getUtilities().isEventDispatchThread()) {
          loadOpenGLClasses();
        } else {
          GUIFactory.getUtilities().invokeAndWait(new Runnable() {
            @Override
            public void run() {
              loadOpenGLClasses();
            }
          });
        }
        m_glInitialized = NativeLibraryLoader.loadNativeLibraries(provider,
            getVueBean().isClientAreaHeavyWeight()
                || JavaVendor.isUnix()
                || getVueBean().getProfile().getBoolean("Options", "LoadJAWT", false));

        Messages
            .msg("Streaming3DLoader.initOpenGLLibrary(bLibInitialized = " + m_glInitialized); //$NON-NLS-1$
      }
      catch (final Exception e) {
        Messages.error("Exception while loading OpenGL library... failed to initialize OpenGL", e); //$NON-NLS-1$
        m_glInitialized = false;
      }

      return m_glInitialized;
    }
  }

  private void loadOpenGLClasses() {
    try {
      // Force loading the wrapper class
      Class.forName("com.melsanor.jvue3d.gl.RenderPanel").newInstance();
    }
    catch (final Exception e) {
      Messages.error("Exception while loading OpenGL library.", e); //$NON-NLS-1$
    }
  }

  /**
   * Notifies the listeners that the loader ran out of memory.
   */
  private void notifyOutOfMemory() {
    final VueEvent oomEvent = new VueEvent(4, 9002, null,
        "OUT_OF_MEMORY_ERROR");
    getVueBean().getVueEventBroadcaster().notifyListeners(oomEvent);
  }

  private Document2 getDocumentForGroup(final int iGroupID) {
    // Group offsets greater than 0 refer to imported mockups. Zero, negative values and unknown
    // IDs fall back to the main document.
    if (iGroupID > 0) {
      final ImportedFile mockup = getVueBean().getMockup(iGroupID);
      if (mockup != null) {
        return mockup.getDocument();
      }
    }
    return getDocumentContext();
  }

  private DocumentControl getModelForEntity(final VueEntity vueEnt) {
    final DocumentControl entityModel = getDocumentForGroup(vueEnt.getID()
        - getGroupIdForEntity(vueEnt)).getDocumentControl();
    return entityModel;
  }

  private DocumentControl getModelForRequest(final ModelDataRequest request) {
    return getDocumentForGroup(request.getGroupID() - request.getNativeGroupID())
        .getDocumentControl();
  }

  private int getPageIndexForRequest(final ModelDataRequest request) {
    final int iGroupID = request.getGroupID() - request.getNativeGroupID();
    if (iGroupID > 0) {
      final ImportedFile mockup = getVueBean().getMockup(iGroupID);
      if (mockup != null) {
        return mockup.getCurrentPageIndex();
      }
    }
    return getPage().getPageIndex();
  }

  private int getGroupIdForEntity(final VueEntity vueEnt) {
    return m_model.getLocalFaceId(vueEnt.getID());
  }

  private int getGroupIndex(final QueueItem nextGroup) {
    final int iIndex = nextGroup.getIndex();
    return iIndex;
  }
}
