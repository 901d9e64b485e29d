/*
 * Loads raster data for a page in successive band chunks, tracking the next start band and the
 * total in a RasterBandState. init shares that state with the matching page of a source document
 * when one exists, so both pages move forward from the same position. Each load reserves memory
 * and returns null once every band is in. Otherwise it fetches the next chunk, inside an
 * uninterruptible task when the current thread is a SafelyStopableThread, and then reports
 * progress as a percentage.
 */
package com.melsanor.model;

import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.StorageCache;
import com.melsanor.job.SafelyStopableThread;
import com.melsanor.util.Messages;

class RasterPage extends ImagePageLoader
{
  private RasterBandState bandState = new RasterBandState();

  RasterPage(DocumentPage page) { super(page, false); }

  @Override
  public synchronized Layer init() throws VueRemoteException, InterruptedException
  {
    if (getDocumentContext().hasSourceDocument()) {
      int pageIdx = getPage().getPageIndex();
      DocumentPage sibling = getDocumentContext().getSourceDocument().getPage(pageIdx);
      if (sibling != null) {
        RasterImageCache image = (RasterImageCache)sibling.getPageModel();
        // The sibling's RasterBandState object itself is taken over, so loading through either
        // page advances both. The casts require the sibling's model to be a RasterImageCache whose
        // document is a RasterPage.
        this.bandState = ((RasterPage)image.getDocument()).bandState;
        return new RasterImageCache(image, this);
      }
    }
    return new RasterImageCache(getPage(), this);
  }

  @Override
  public synchronized Object load(RenderOptions options, Object data)
    throws VueRemoteException, InterruptedException
  {
    updateState("CLIENT_IDLE", "STATE_LOADING");
    ((OverlayPage) getPage().getPageModel()).reserveMemory();

    // Returns before the try block, so no progress event is posted once loading is complete.
    if (this.bandState.isDone()) return null;
    updateState("STATE_LOADING", null);
    Object result = null;
    try {
      return loadInBackground();
    }
    finally {
      // Runs even when loading throws. Example: start band 3 of 12 gives 25. Before the first
      // response the total is still -1, so -50 is posted.
      getVueBean().notifyVueEvent(1, 9, new Integer((int)(100.0D * this.bandState.getProgress())));

      updateState("CLIENT_IDLE", "STATE_LOADING");
    }
  }

  private Object loadInBackground() throws VueRemoteException, InterruptedException {
    Thread thread = Thread.currentThread();
    if ((thread instanceof SafelyStopableThread)) {
      // The Runnable cannot throw checked exceptions, so the holder carries either the result or a
      // VueRemoteException back out. Any other exception, including InterruptedException from
      // loadRaster, is logged and turned into a RuntimeException.
      final ResultHolder holder = new ResultHolder();
      Runnable task = new Runnable()
      {
        @Override
        public void run()
        {
          try {
            holder.value = RasterPage.this.loadRaster();
          } catch (VueRemoteException e) {
            holder.value = e;
          } catch (Exception e) {
            Messages.debugMsg("Exception while loading Raster data", e);
            throw new RuntimeException("Error loading Raster data");
          }
        }
      };
      ((SafelyStopableThread)thread).doUninterruptedTask(task);
      // Rethrows the captured remote failure on the calling thread, as the direct path at the end
      // would.
      if ((holder.value instanceof VueRemoteException)) throw ((VueRemoteException)holder.value);
      return holder.value;
    }
    return loadRaster();
  }

  private Object loadRaster() throws VueRemoteException, InterruptedException {
    RasterData request = this.bandState.createRequest();
    StorageCache io = getPage().getIo();
    // Makes sure 512 KiB of cache space is free, under the cache lock, before the request is sent.
    long minRaster = 524288L;
    synchronized (io.getLock()) {
      io.ensureFree(minRaster);
    }
    RasterData result = getViewContext().getRasterData(request);
    this.bandState.update(result);
    return result;
  }

  public boolean isComplete() {
    return this.bandState.isDone();
  }

  protected final void updateState(String path, String property) {
    getVueBean().setState(path, property);
  }
  private static class ResultHolder { private Object value = null;
  }
  private class RasterBandState
  {
    private int startBand = 0;
    /**
     * -1 means the total is not known yet; the first request goes out with -1 bands starting at
     * band 0.
     */
    private int numBands = -1;

    public RasterData createRequest() { RasterData request = new RasterData();
      request.setNumBands(this.numBands);
      request.setStartBandIndex(this.startBand);
      return request;
    }

    public void update(RasterData data) {
      this.numBands = data.getNumBands();
      // Example: a response starting at band 4 with 3 bands loaded moves the next request to band
      // 7.
      this.startBand = (data.getStartBandIndex() + data.getNumLoadedBands());
    }

    public boolean isDone() {
      // Never done while the total is unknown, so the first load always goes ahead.
      if ((this.numBands != -1) && (this.startBand >= this.numBands)) return true;
      return false;
    }

    public double getProgress()
    {
      return this.numBands == -1 ? -0.5D : (double)this.startBand / this.numBands;
    }
  }
}
